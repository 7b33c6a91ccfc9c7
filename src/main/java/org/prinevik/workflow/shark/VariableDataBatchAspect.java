/*
 * Collects the SHKActivityData and SHKProcessData saves made during one persistActivityContext or
 * persistProcessContext call in per-thread lists, then writes them afterwards as one JDBC batch
 * per table and statement kind. The two persist advices set up the per-thread state, run the
 * wrapped call, flush inserts before updates and clear everything in a finally block. The save
 * advices buffer only while that state exists and otherwise let the real save run. Within the same
 * scope, activity and process object lookups are memoised by id, and variable lookups are answered
 * from one pre-fetch of all rows for the activity or process. Before an activity persists, the ids
 * of variables whose current value matches the stored VCHAR text are removed from the set to
 * persist.
 */
package org.prinevik.workflow.shark;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.enhydra.shark.WfActivityImpl;
import org.enhydra.shark.api.client.wfmc.wapi.WMSessionHandle;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ActivityDataDO;
import org.enhydra.shark.instancepersistence.data.ActivityDataQuery;
import org.enhydra.shark.instancepersistence.data.ActivityQuery;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.enhydra.shark.instancepersistence.data.ProcessDataDO;
import org.enhydra.shark.instancepersistence.data.ProcessDataQuery;
import org.enhydra.shark.instancepersistence.data.ProcessQuery;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Aspect that reduces JDBC round-trips when Shark persists activity and
 * process variables.
 * <ul>
 *   <li><b>Batch INSERT/UPDATE</b> — SHKActivityData and SHKProcessData</li>
 *   <li><b>Query caching</b> — SHKActivities and SHKProcesses lookups
 *       ({@code DODSPersistentManager.getPersistedActivityObject/ProcessObject})</li>
 *   <li><b>Variable data caching</b> — SHKActivityData and SHKProcessData
 *       reads ({@code DODSPersistentManager.getPersistedActivityVariableObject*},
 *       {@code getPersistedProcessVariableObject*})</li>
 *   <li><b>Dirty-check filter</b> — skip variables whose values haven't changed</li>
 * </ul>
 *
 * Buffer state is allocated at the boundary of {@code persistActivityContext}
 * and {@code persistProcessContext}; saves made inside drain into the buffers
 * and are flushed as one batch.  If a batch fails, the buffered objects fall
 * back to individual save(false) calls.
 */
@Aspect
public class VariableDataBatchAspect {
    /**
     * Logger category passed to every LogUtil call in this class.
     */
    private static final String LOG_CLASS = VariableDataBatchAspect.class.getName();

    // ── SHKActivityData / SHKProcessData batching ──────────────────────
    private static final ThreadLocal<List<ActivityDataDO>> insertBuffer = new ThreadLocal<List<ActivityDataDO>>();
    /**
     * Holds deferred ActivityDataDO saves, split by isVirgin: the insertBuffer list above takes
     * virgin objects and this one takes the rest. Both hold a list only between the start of
     * aroundPersistActivityContext and its finally block. aroundActivityDataSave takes a missing
     * list as the sign to let the save run.
     */
    private static final ThreadLocal<List<ActivityDataDO>> updateBuffer = new ThreadLocal<List<ActivityDataDO>>();

    /**
     * Maps an activity id to what getPersistedActivityObject returned for it. Null results are
     * stored too, so a missing activity is queried once per scope. bulkLoadActivityData also adds
     * the ActivityDO it queries itself.
     */
    private static final ThreadLocal<Map<String, Object>> activityCache = new ThreadLocal<Map<String, Object>>();
    /**
     * Maps an activity id to a map from variable definition id to all SHKActivityData rows of that
     * activity. An empty inner map records an activity that was not found, or one that has no
     * rows.
     */
    private static final ThreadLocal<Map<String, Map<String, List<ActivityDataDO>>>> activityDataCache = new ThreadLocal<Map<String, Map<String, List<ActivityDataDO>>>>();

    /**
     * Process-side counterparts of the activity buffers, filled by aroundProcessDataSave and
     * drained by the two process flush methods inside aroundPersistProcessContext.
     */
    private static final ThreadLocal<List<ProcessDataDO>> processDataInsertBuffer = new ThreadLocal<List<ProcessDataDO>>();
    private static final ThreadLocal<List<ProcessDataDO>> processDataUpdateBuffer = new ThreadLocal<List<ProcessDataDO>>();

    /**
     * Maps a process id to the result of getPersistedProcessObject, null results included, and
     * also holds the ProcessDOs that bulkLoadProcessData queries.
     */
    private static final ThreadLocal<Map<String, Object>> processCache = new ThreadLocal<Map<String, Object>>();
    /**
     * Maps a process id to a map from variable definition id to SHKProcessData rows, filled once
     * per process by bulkLoadProcessData.
     */
    private static final ThreadLocal<Map<String, Map<String, List<ProcessDataDO>>>> processDataCache = new ThreadLocal<Map<String, Map<String, List<ProcessDataDO>>>>();

    static {
        LogUtil.info(LOG_CLASS, "VariableDataBatchAspect loaded — SHKActivityData and SHKProcessData statements will be batched");
    }

    // ── Reflection caches ───────────────────────────────────────────────
    // Field and Method objects in these maps are already made accessible
    // on their first lookup.
    private static final ConcurrentHashMap<String, Field> FIELD_CACHE = new ConcurrentHashMap<String, Field>();
    /**
     * Keyed by declaring class name, '#', method name and a comma-prefixed list of parameter class
     * names, so overloads get separate entries. FIELD_CACHE above is keyed by declaring class
     * name, '#' and field name.
     */
    private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<String, Method>();

    // Per-class query-handle cache.  One map per concrete receiver class.
    private static final ClassValue<ConcurrentHashMap<String, Object>> QUERIED_HANDLES = new ClassValue<ConcurrentHashMap<String, Object>>() {
        // ClassValue creates one empty map per class on its first QUERIED_HANDLES.get and returns
        // that same map afterwards. accessibleField stores bare field names in it and
        // accessibleMethod stores keys starting with '#', so the two kinds never collide.
        @Override
        protected ConcurrentHashMap<String, Object> computeValue(Class<?> clazz) {
            return new ConcurrentHashMap<String, Object>();
        }
    };

    // ── persistActivityContext ────────────────────────────────────────────

    @Around("execution(* org.enhydra.shark.WfActivityImpl.persistActivityContext(..))")
    public Object aroundPersistActivityContext(ProceedingJoinPoint pjp) throws Throwable {
        // Fresh lists and maps are installed before anything else.
        // filterUnchangedActivityVariables reads activityDataCache, and every save, object lookup
        // and variable lookup made during proceed checks these thread-locals to decide whether to
        // intercept.
        LogUtil.debug(LOG_CLASS, "Batch mode activated for persistActivityContext");
        insertBuffer.set(new ArrayList<ActivityDataDO>());
        updateBuffer.set(new ArrayList<ActivityDataDO>());
        activityCache.set(new HashMap<String, Object>());
        activityDataCache.set(new HashMap<String, Map<String, List<ActivityDataDO>>>());
        try {
            // Runs before proceed, so the ids it drops from variableIdsToPersist never reach the
            // wrapped method and produce no save at all.
            filterUnchangedActivityVariables(pjp);
            pjp.proceed();
            // Inserts go out before updates. Both flushes run only if proceed returned normally;
            // an exception from the wrapped method skips them, and the finally block discards
            // whatever was buffered.
            flushBatch();
            flushUpdateBatch();
        } finally {
            // Every thread-local is removed on every exit, so a later call on a reused thread
            // finds no list and saves directly instead of buffering into a list that is never
            // flushed.
            insertBuffer.remove();
            updateBuffer.remove();
            activityCache.remove();
            activityDataCache.remove();   // clear stale pre-fetch data
        }
        // The caller receives null whatever proceed returned.
        return null;
    }

    // ── persistProcessContext ─────────────────────────────────────────────

    @Around("execution(* org.enhydra.shark.WfProcessImpl.persistProcessContext(..))")
    public Object aroundPersistProcessContext(ProceedingJoinPoint pjp) throws Throwable {
        // Same scope handling as the activity advice, for the process tables; no dirty-check
        // filter runs here.
        LogUtil.debug(LOG_CLASS, "Batch mode activated for persistProcessContext");
        processDataInsertBuffer.set(new ArrayList<ProcessDataDO>());
        processDataUpdateBuffer.set(new ArrayList<ProcessDataDO>());
        processCache.set(new HashMap<String, Object>());
        processDataCache.set(new HashMap<String, Map<String, List<ProcessDataDO>>>());
        try {
            pjp.proceed();
            // Inserts are flushed before updates, and only after proceed returned without
            // throwing.
            flushProcessDataInsertBatch();
            flushProcessDataUpdateBatch();
        } finally {
            // Cleared on every exit, so later calls on this thread see no buffers and save
            // directly.
            processDataInsertBuffer.remove();
            processDataUpdateBuffer.remove();
            processCache.remove();
            processDataCache.remove();   // clear stale pre-fetch data
        }
        return null;
    }

    // ── ActivityDataDO.save() interception ────────────────────────────────

    @Around("execution(* org.enhydra.shark.instancepersistence.data.ActivityDataDO.save(boolean))")
    public Object aroundActivityDataSave(ProceedingJoinPoint pjp) throws Throwable {
        // The advised save is an instance method, so getThis is the DO being saved.
        ActivityDataDO doObj = (ActivityDataDO) pjp.getThis();

        // isVirgin picks the statement: a virgin object goes to the INSERT batch, and any other
        // goes to the UPDATE batch matched on oid and version.
        if (doObj.isVirgin()) {
            List<ActivityDataDO> buffer = insertBuffer.get();
            if (buffer != null) {
                buffer.add(doObj);
                // Returning null here means the save body never runs; flushBatch writes the row
                // later.
                return null;
            }
        } else {
            List<ActivityDataDO> buffer = updateBuffer.get();
            if (buffer != null) {
                buffer.add(doObj);
                return null;
            }
        }
        // Reached when there is no list for this kind, either outside a persist scope or after
        // fallbackSaves removed it, so the real save runs.
        return pjp.proceed();
    }

    // ── ProcessDataDO.save() interception ────────────────────────────────

    @Around("execution(* org.enhydra.shark.instancepersistence.data.ProcessDataDO.save(boolean))")
    public Object aroundProcessDataSave(ProceedingJoinPoint pjp) throws Throwable {
        ProcessDataDO doObj = (ProcessDataDO) pjp.getThis();

        // Same split as for activity data: virgin objects go to the insert list, others to the
        // update list.
        if (doObj.isVirgin()) {
            List<ProcessDataDO> buffer = processDataInsertBuffer.get();
            if (buffer != null) {
                buffer.add(doObj);
                // The save body is skipped; flushProcessDataInsertBatch or
                // flushProcessDataUpdateBatch writes the row later.
                return null;
            }
        } else {
            List<ProcessDataDO> buffer = processDataUpdateBuffer.get();
            if (buffer != null) {
                buffer.add(doObj);
                return null;
            }
        }
        // No process buffer is active, so the real save runs.
        return pjp.proceed();
    }

    // ── SHKActivities / SHKProcesses query caching ────────────────────
    // Cache the DO objects keyed by ID for the scope of each persist call.

    @Around("execution(* org.enhydra.shark.instancepersistence.DODSPersistentManager.getPersistedActivityObject(..))")
    public Object aroundGetPersistedActivityObject(ProceedingJoinPoint pjp) throws Throwable {
        Map<String, Object> cache = activityCache.get();
        // Outside aroundPersistActivityContext there is no map, and the lookup is not cached.
        if (cache == null) return pjp.proceed();

        Object[] args = pjp.getArgs();
        // Only a String first argument is used as the key; any other call goes straight through.
        if (args == null || args.length == 0 || !(args[0] instanceof String)) return pjp.proceed();

        String id = (String) args[0];
        // Uses containsKey rather than a null check, so a stored null result also counts as a hit
        // and skips the query.
        if (cache.containsKey(id)) {
            LogUtil.debug(LOG_CLASS, "Cache hit SHKActivities id=" + id);
            return cache.get(id);
        }
        Object result = pjp.proceed();
        // The result itself is stored, so later callers in the same scope get the same instance.
        cache.put(id, result);
        return result;
    }

    @Around("execution(* org.enhydra.shark.instancepersistence.DODSPersistentManager.getPersistedProcessObject(..))")
    public Object aroundGetPersistedProcessObject(ProceedingJoinPoint pjp) throws Throwable {
        Map<String, Object> cache = processCache.get();
        // Outside aroundPersistProcessContext there is no map, and the lookup is not cached.
        if (cache == null) return pjp.proceed();

        Object[] args = pjp.getArgs();
        if (args == null || args.length == 0 || !(args[0] instanceof String)) return pjp.proceed();

        String id = (String) args[0];
        // A stored null also counts as a hit, as in the activity lookup.
        if (cache.containsKey(id)) {
            LogUtil.debug(LOG_CLASS, "Cache hit SHKProcesses id=" + id);
            return cache.get(id);
        }
        Object result = pjp.proceed();
        cache.put(id, result);
        return result;
    }

    // ── SHKActivityData read caching ──────────────────────────────────────
    // Pre-fetch ALL ActivityDataDO rows for the activity in a single query on
    // first access, then serve subsequent lookups from the pre-loaded map.
    // Indexed by variable definition ID.

    @Around("execution(* org.enhydra.shark.instancepersistence.DODSPersistentManager.getPersistedActivityVariableObject(..))")
    public Object aroundGetPersistedActivityVariableObject(ProceedingJoinPoint pjp) throws Throwable {
        Map<String, Map<String, List<ActivityDataDO>>> dataCache = activityDataCache.get();
        // activityDataCache exists only inside aroundPersistActivityContext.
        if (dataCache == null) return pjp.proceed();

        Object[] args = pjp.getArgs();
        // Expects the activity id first and the variable definition id second, both Strings; any
        // other shape is passed through.
        if (args == null || args.length < 2 || !(args[0] instanceof String) || !(args[1] instanceof String)) return pjp.proceed();

        String activityId = (String) args[0];
        String varDefId = (String) args[1];

        // The first request for an activity loads all of its rows. Later requests for any of its
        // variables are served from the map without a query.
        if (!dataCache.containsKey(activityId)) {
            bulkLoadActivityData(activityId, dataCache);
        }

        Map<String, List<ActivityDataDO>> varMap = dataCache.get(activityId);
        // A null inner map means the pre-fetch threw and removed its entry, so this call falls
        // back to the normal lookup. The next call tries the pre-fetch again.
        if (varMap == null) return pjp.proceed();

        List<ActivityDataDO> list = varMap.get(varDefId);
        // Returns the first row for the variable, or null when the activity has none, without
        // asking the database. For example, an activity with rows for a and b answers a lookup of
        // c with null.
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    @Around("execution(* org.enhydra.shark.instancepersistence.DODSPersistentManager.getPersistedActivityVariableObjects(..))")
    public Object aroundGetPersistedActivityVariableObjects(ProceedingJoinPoint pjp) throws Throwable {
        Map<String, Map<String, List<ActivityDataDO>>> dataCache = activityDataCache.get();
        if (dataCache == null) return pjp.proceed();

        Object[] args = pjp.getArgs();
        if (args == null || args.length < 2 || !(args[0] instanceof String) || !(args[1] instanceof String)) return pjp.proceed();

        String activityId = (String) args[0];
        String varDefId = (String) args[1];

        if (!dataCache.containsKey(activityId)) {
            bulkLoadActivityData(activityId, dataCache);
        }

        Map<String, List<ActivityDataDO>> varMap = dataCache.get(activityId);
        if (varMap == null) return pjp.proceed();

        // Same loading as the single-object lookup, but returns every row for the variable as an
        // array, which is empty when there are none.
        List<ActivityDataDO> list = varMap.getOrDefault(varDefId, Collections.emptyList());
        return list.toArray(new ActivityDataDO[0]);
    }

    // ── SHKProcessData read caching ───────────────────────────────────────
    // Pre-fetch all ProcessDataDO rows for the process and serve lookups
    // from memory.

    @Around("execution(* org.enhydra.shark.instancepersistence.DODSPersistentManager.getPersistedProcessVariableObject(..))")
    public Object aroundGetPersistedProcessVariableObject(ProceedingJoinPoint pjp) throws Throwable {
        Map<String, Map<String, List<ProcessDataDO>>> dataCache = processDataCache.get();
        // processDataCache exists only inside aroundPersistProcessContext.
        if (dataCache == null) return pjp.proceed();

        Object[] args = pjp.getArgs();
        if (args == null || args.length < 2 || !(args[0] instanceof String) || !(args[1] instanceof String)) return pjp.proceed();

        String processId = (String) args[0];
        String varDefId = (String) args[1];

        if (!dataCache.containsKey(processId)) {
            // All rows of the process are loaded on the first request for it.
            bulkLoadProcessData(processId, dataCache);
        }

        Map<String, List<ProcessDataDO>> varMap = dataCache.get(processId);
        // The entry is missing after a failed pre-fetch, so the normal lookup runs.
        if (varMap == null) return pjp.proceed();

        List<ProcessDataDO> list = varMap.get(varDefId);
        // Returns the first grouped row, or null without a query when the process has no row for
        // this variable.
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    @Around("execution(* org.enhydra.shark.instancepersistence.DODSPersistentManager.getPersistedProcessVariableObjects(..))")
    public Object aroundGetPersistedProcessVariableObjects(ProceedingJoinPoint pjp) throws Throwable {
        Map<String, Map<String, List<ProcessDataDO>>> dataCache = processDataCache.get();
        if (dataCache == null) return pjp.proceed();

        Object[] args = pjp.getArgs();
        if (args == null || args.length < 2 || !(args[0] instanceof String) || !(args[1] instanceof String)) return pjp.proceed();

        String processId = (String) args[0];
        String varDefId = (String) args[1];

        if (!dataCache.containsKey(processId)) {
            bulkLoadProcessData(processId, dataCache);
        }

        Map<String, List<ProcessDataDO>> varMap = dataCache.get(processId);
        if (varMap == null) return pjp.proceed();

        // Returns all rows for the variable as an array, which is empty when the pre-fetch found
        // none.
        List<ProcessDataDO> list = varMap.getOrDefault(varDefId, Collections.emptyList());
        return list.toArray(new ProcessDataDO[0]);
    }

    // ── setActivityVariables ──────────────────────────────────────────────

    @Around("execution(* org.enhydra.shark.WfActivityImpl.setActivityVariables(..))")
    public Object aroundSetActivityVariables(ProceedingJoinPoint pjp) throws Throwable {
        // The activity instance whose context map is filled in after the wrapped method returns.
        Object target = pjp.getThis();
        // The wrapped method runs first; everything below only adds keys to the map it leaves
        // behind.
        Object result = pjp.proceed();

        // Read activitiesProcessContext via reflection and pre-populate it with
        // all process variable keys (null values) that are still missing.
        try {
            // Read by reflection through accessibleField, which also finds the field when it is
            // declared on a superclass.
            Map<String, Object> context = (Map<String, Object>) readField(target, "activitiesProcessContext");
            if (context != null) {
                // The first argument is taken as the session handle; a null handle skips the fill.
                WMSessionHandle shandle = (WMSessionHandle) pjp.getArgs()[0];
                if (shandle != null) {
                    // Looked up through the reflection caches, so repeated calls reuse one
                    // accessible Method.
                    Method getDefMethod = accessibleMethod(target.getClass(), "getProcessDefinition", WMSessionHandle.class);
                    Object wp = getDefMethod.invoke(target, shandle);
                    if (wp != null) {
                        Map<String, Object> allVars = (Map<String, Object>)
                                wp.getClass().getMethod("getAllVariables").invoke(wp);
                        if (allVars != null) {
                            int added = 0;
                            // Each variable id of the definition that is missing from the context
                            // is added with a null value, and existing entries keep their values.
                            // For example, a definition with x, y and z and a context holding only
                            // x gets y and z, and added becomes 2.
                            for (String varId : allVars.keySet()) {
                                if (!context.containsKey(varId)) {
                                    context.put(varId, null);
                                    added++;
                                }
                            }
                            if (added > 0) {
                                LogUtil.debug(LOG_CLASS, "setActivityVariables: added " + added + " missing variable(s) to activitiesProcessContext");
                            }
                        }
                    }
                }
            } else {
                LogUtil.debug(LOG_CLASS, "setActivityVariables: activitiesProcessContext is null");
            }
        } catch (Exception e) {
            LogUtil.warn(LOG_CLASS, "setActivityVariables: could not read activitiesProcessContext — " + e.getMessage());
        }

        return result;
    }

    // ── Bulk loaders ──────────────────────────────────────────────────────

    /**
     * Pre-load ALL ActivityDataDO rows for a given activity ID from the database.
     * Loads the ActivityDO parent (from cache if available) and queries all child
     * ActivityDataDO rows in one shot, then groups them by variableDefinitionId.
     */
    private void bulkLoadActivityData(String activityId, Map<String, Map<String, List<ActivityDataDO>>> dataCache) {
        // The empty map is registered before querying. An activity not found in the database
        // therefore stays recorded as having no rows and is not queried again in this scope.
        Map<String, List<ActivityDataDO>> varMap = new HashMap<>();
        dataCache.put(activityId, varMap);

        try {
            Map<String, Object> aCache = activityCache.get();
            // Reuses an ActivityDO already fetched through getPersistedActivityObject in this
            // scope; a cached null or any other type leads to a query.
            Object actObj = (aCache != null) ? aCache.get(activityId) : null;
            ActivityDO actDO;

            if (actObj instanceof ActivityDO) {
                actDO = (ActivityDO) actObj;
            } else {
                ActivityQuery aq = new ActivityQuery();
                aq.setQueryId(activityId);
                ActivityDO[] acts = aq.getDOArray();
                if (acts == null || acts.length == 0) {
                    LogUtil.debug(LOG_CLASS, "Activity not found in DB for id=" + activityId + " — skipping bulk pre-fetch");
                    return;
                }
                // Only the first match is used. It is put into activityCache, so a later
                // getPersistedActivityObject for the same id returns it.
                actDO = acts[0];
                if (aCache != null) aCache.put(activityId, actDO);
            }

            ActivityDataQuery q = new ActivityDataQuery();
            q.setQueryActivity(actDO);
            // One query returns every SHKActivityData row of the activity.
            ActivityDataDO[] all = q.getDOArray();

            for (ActivityDataDO row : all) {
                String vid = row.getVariableDefinitionId();
                // Rows are grouped by variable definition id in query order. When a variable has
                // several rows, single-object lookups return the first element of its list.
                varMap.computeIfAbsent(vid, k -> new ArrayList<>()).add(row);
            }

            LogUtil.debug(LOG_CLASS, "Bulk pre-fetched " + all.length + " SHKActivityData rows for activity=" + activityId);
        } catch (Exception e) {
            LogUtil.error(LOG_CLASS, e, "Bulk pre-fetch of SHKActivityData failed for activity=" + activityId);
            // Dropping the entry makes the caller's lookup find no map and fall back; a later call
            // retries the pre-fetch.
            dataCache.remove(activityId);
        }
    }

    /**
     * Process-side twin of bulkLoadActivityData. It registers an empty map, reuses a cached
     * ProcessDO or queries one by id, then groups all SHKProcessData rows by variable definition
     * id. A failure removes the entry so the next lookup retries.
     */
    private void bulkLoadProcessData(String processId, Map<String, Map<String, List<ProcessDataDO>>> dataCache) {
        Map<String, List<ProcessDataDO>> varMap = new HashMap<>();
        dataCache.put(processId, varMap);

        try {
            Map<String, Object> pCache = processCache.get();
            Object procObj = (pCache != null) ? pCache.get(processId) : null;
            ProcessDO procDO;

            if (procObj instanceof ProcessDO) {
                procDO = (ProcessDO) procObj;
            } else {
                ProcessQuery pq = new ProcessQuery();
                pq.setQueryId(processId);
                ProcessDO[] procs = pq.getDOArray();
                if (procs == null || procs.length == 0) {
                    LogUtil.debug(LOG_CLASS, "Process not found in DB for id=" + processId + " — skipping bulk pre-fetch");
                    return;
                }
                procDO = procs[0];
                // A queried ProcessDO is also served to later getPersistedProcessObject calls for
                // this id.
                if (pCache != null) pCache.put(processId, procDO);
            }

            ProcessDataQuery q = new ProcessDataQuery();
            q.setQueryProcess(procDO);
            ProcessDataDO[] all = q.getDOArray();

            for (ProcessDataDO row : all) {
                String vid = row.getVariableDefinitionId();
                varMap.computeIfAbsent(vid, k -> new ArrayList<>()).add(row);
            }

            LogUtil.debug(LOG_CLASS, "Bulk pre-fetched " + all.length + " SHKProcessData rows for process=" + processId);
        } catch (Exception e) {
            LogUtil.error(LOG_CLASS, e, "Bulk pre-fetch of SHKProcessData failed for process=" + processId);
            dataCache.remove(processId);
        }
    }

    // ── Dirty-check filtering ───────────────────────────────────────────

    /**
     * Remove variable IDs from WfActivityImpl.variableIdsToPersist whose values
     * are unchanged compared to what's already in the database.
     */
    private void filterUnchangedActivityVariables(ProceedingJoinPoint pjp) {
        try {
            Object target = pjp.getThis();
            // key and variableIdsToPersist are read by reflection. The set is changed in place, so
            // the wrapped method sees the filtered set.
            String activityId = (String) readField(target, "key");
            Set<String> varIds = (Set<String>) readField(target, "variableIdsToPersist");
            // Nothing to persist means nothing to filter and no pre-fetch.
            if (varIds == null || varIds.isEmpty()) return;

            Map<String, Map<String, List<ActivityDataDO>>> dataCache = activityDataCache.get();
            // The pre-fetch done here also serves the variable lookups made later in the same
            // persist call.
            if (!dataCache.containsKey(activityId)) {
                bulkLoadActivityData(activityId, dataCache);
            }
            // If the pre-fetch threw, this is null and the first varMap.get below throws; the
            // catch turns that into a warning and an unfiltered persist.
            Map<String, List<ActivityDataDO>> varMap = dataCache.get(activityId);

            // Get context directly
            Map<String, Object> currentContext = (Map<String, Object>) readField(target, "activitiesProcessContext");
            // Without the context map there are no current values to compare, so every id is kept.
            if (currentContext == null) return;

            Set<String> toRemove = new HashSet<>();
            for (String varId : varIds) {
                // The current value is compared as String.valueOf against the stored VCHAR column;
                // for example, Integer 5 and a stored "5" compare equal.
                Object currentVal = currentContext.get(varId);
                List<ActivityDataDO> existingList = varMap.get(varId);

                if (existingList != null && !existingList.isEmpty()) {
                    ActivityDataDO stored = existingList.get(0);
                    String persistedVchar = stored.getVariableValueVCHAR();
                    String currentVchar = (currentVal != null) ? String.valueOf(currentVal) : null;
                    // A null VCHAR stands for a stored null only when the row keeps no value in its
                    // BLOB or date column, nor in a boolean (0), long (1) or double (2) column.
                    boolean heldElsewhere = stored.getVariableValue() != null || stored.getVariableValueDATE() != null
                            || stored.getVariableType() <= 2;

                    // An id is dropped when the VCHAR texts match and either the stored text is
                    // non-null or both are null with no value held elsewhere. For example, with
                    // stored VCHAR null, type 1 and a current value of null, the texts match but
                    // heldElsewhere is true, so the id is kept and written.
                    if (isVcharEqual(persistedVchar, currentVchar) && (persistedVchar != null || !heldElsewhere)) {
                        toRemove.add(varId);
                    }
                } else {
                    // With no stored row, a null or empty-string current value has nothing to
                    // write, so the id is dropped; any other value is kept for insert.
                    if (currentVal == null || String.valueOf(currentVal).isEmpty()) {
                        toRemove.add(varId);
                    }
                }
            }

            if (!toRemove.isEmpty()) {
                // Removes from the activity's own set, which the wrapped persistActivityContext
                // reads next.
                varIds.removeAll(toRemove);
                LogUtil.debug(LOG_CLASS, "Skipped " + toRemove.size() + " unchanged variable(s) for activity=" + activityId + ": " + toRemove);
            }
        } catch (Exception e) {
            // The set is changed only by the removeAll above, so a failure before it leaves every
            // id in place and the persist runs unfiltered.
            LogUtil.warn(LOG_CLASS, "filterUnchangedActivityVariables failed — proceeding without filter: " + e.getMessage());
        }
    }

    /**
     * Null-aware String equality: two nulls are equal, and a null never equals a non-null value.
     */
    private boolean isVcharEqual(String a, String b) {
        if (a == null && b == null) return true;
        if (a != null && b != null) return a.equals(b);
        return false;
    }

    // ── SHKActivityData flush methods ─────────────────────────────────────

    private void flushBatch() {
        List<ActivityDataDO> buffer = insertBuffer.get();
        // Nothing buffered means no connection is taken.
        if (buffer == null || buffer.isEmpty()) return;

        // The connection comes from the Spring bean named setupDataSource.
        DataSource ds = (DataSource) WorkflowUtil.getApplicationContext().getBean("setupDataSource");
        Connection conn = null;
        PreparedStatement ps = null;
        int batchSize = buffer.size();

        try {
            // DataSourceUtils returns the connection bound to the current Spring transaction when
            // there is one, so the batch joins that transaction; closeQuietly releases it the same
            // way.
            conn = DataSourceUtils.getConnection(ds);
            // The column order must match the parameter indexes set in
            // populateActivityInsertStatement.
            String sql = "INSERT INTO SHKActivityData "
                    + "(Activity, VariableDefinitionId, VariableType, VariableValue, VariableValueXML, "
                    + "VariableValueVCHAR, VariableValueDBL, VariableValueLONG, VariableValueDATE, VariableValueBOOL, "
                    + "IsResult, OrdNo, CNT, oid, version) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            ps = conn.prepareStatement(sql);

            for (ActivityDataDO doObj : buffer) {
                populateActivityInsertStatement(ps, doObj);
                // One batch entry per buffered object, in the order the saves were made.
                ps.addBatch();
            }

            // The state fields are resolved before executing, so a missing field fails while
            // nothing has been written and the whole buffer goes to the fallback.
            resolveSaveStateFields(buffer);
            ps.executeBatch();
            for (ActivityDataDO doObj : buffer) {
                // Marks each object as stored and clean by writing its fields directly, since its
                // own save never ran.
                writeField(doObj, "persistent", Boolean.TRUE);
                writeField(doObj, "dirty", Boolean.FALSE);
            }

            LogUtil.debug(LOG_CLASS, "Batch inserted " + batchSize + " SHKActivityData rows");
        } catch (Exception e) {
            LogUtil.error(LOG_CLASS, e, "Batch INSERT SHKActivityData failed (" + batchSize + " rows) — falling back");
            // Hands the whole buffer to fallbackSaves, which removes insertBuffer first so those
            // saves are not buffered again.
            fallbackSaves(buffer, insertBuffer);
        } finally {
            // Runs on success and failure alike.
            closeQuietly(ps, conn, ds);
        }
    }

    /**
     * Parameter 4 takes the BLOB value, 5 the XML text and 6 the VCHAR text. Parameters 7, 8 and
     * 10 hold a value only when the type is 2, 1 or 0 respectively, and NULL otherwise. For
     * example, a type 1 row binds its long at 8 and NULL at 7 and 10.
     */
    private void populateActivityInsertStatement(PreparedStatement ps, ActivityDataDO doObj) throws Exception {
        ps.setBigDecimal(1, doObj.oid_getActivity());
        ps.setString(2, doObj.getVariableDefinitionId());
        ps.setShort(3, doObj.getVariableType());
        setBytes(ps, 4, doObj.getVariableValue());
        setString(ps, 5, doObj.getStringVariableValueXML());
        setString(ps, 6, doObj.getVariableValueVCHAR());
        setDouble(ps, 7, doObj.getVariableType(), 2, doObj.getVariableValueDBL());
        setLong(ps, 8, doObj.getVariableType(), 1, doObj.getVariableValueLONG());
        setTimestamp(ps, 9, doObj.getVariableValueDATE());
        setBoolean(ps, 10, doObj.getVariableType(), 0, doObj.getVariableValueBOOL());
        ps.setBoolean(11, doObj.getIsResult());
        ps.setInt(12, doObj.getOrdNo());
        ps.setBigDecimal(13, doObj.getCNT());
        // The oid comes from the DO's object id, as a BigDecimal.
        ps.setBigDecimal(14, doObj.get_OId().toBigDecimal());
        // New rows start at version 0.
        ps.setInt(15, 0);
    }

    /**
     * Same flow as flushBatch, for the UPDATE buffer, with one UPDATE per object.
     */
    private void flushUpdateBatch() {
        List<ActivityDataDO> buffer = updateBuffer.get();
        if (buffer == null || buffer.isEmpty()) return;

        DataSource ds = (DataSource) WorkflowUtil.getApplicationContext().getBean("setupDataSource");
        Connection conn = null;
        PreparedStatement ps = null;
        int batchSize = buffer.size();

        try {
            conn = DataSourceUtils.getConnection(ds);
            // Targets the row by oid and by the version the object holds. Activity,
            // VariableDefinitionId, VariableType, OrdNo and CNT are not changed.
            String sql = "UPDATE SHKActivityData SET "
                    + "version=?, VariableValue=?, VariableValueXML=?, "
                    + "VariableValueVCHAR=?, VariableValueDBL=?, VariableValueLONG=?, "
                    + "VariableValueDATE=?, VariableValueBOOL=?, IsResult=? "
                    + "WHERE oid=? AND version=?";

            ps = conn.prepareStatement(sql);

            for (ActivityDataDO doObj : buffer) {
                populateActivityUpdateStatement(ps, doObj);
                ps.addBatch();
            }

            // The state fields are resolved before execution, so a missing field sends the buffer
            // to the fallback before any row is updated.
            resolveSaveStateFields(buffer);
            ps.executeBatch();
            for (ActivityDataDO doObj : buffer) {
                // Moves the object to the version just written, as a single save does, so a later
                // update of the same object matches its row.
                writeField(doObj, "version", doObj.get_NewVersion());
                writeField(doObj, "dirty", Boolean.FALSE);
            }

            LogUtil.debug(LOG_CLASS, "Batch updated " + batchSize + " SHKActivityData rows");
        } catch (Exception e) {
            LogUtil.error(LOG_CLASS, e, "Batch UPDATE SHKActivityData failed (" + batchSize + " rows) — falling back");
            // fallbackSaves removes updateBuffer, so these non-virgin objects run their own save.
            fallbackSaves(buffer, updateBuffer);
        } finally {
            closeQuietly(ps, conn, ds);
        }
    }

    /**
     * Parameters follow the SET list order: new version first, then the value columns, IsResult,
     * oid and the held version. For example, a DO at version 3 whose get_NewVersion returns 4
     * binds 4 at 1 and 3 at 11.
     */
    private void populateActivityUpdateStatement(PreparedStatement ps, ActivityDataDO doObj) throws Exception {
        ps.setInt(1, doObj.get_NewVersion());
        setBytes(ps, 2, doObj.getVariableValue());
        setString(ps, 3, doObj.getStringVariableValueXML());
        setString(ps, 4, doObj.getVariableValueVCHAR());
        setDouble(ps, 5, doObj.getVariableType(), 2, doObj.getVariableValueDBL());
        setLong(ps, 6, doObj.getVariableType(), 1, doObj.getVariableValueLONG());
        setTimestamp(ps, 7, doObj.getVariableValueDATE());
        setBoolean(ps, 8, doObj.getVariableType(), 0, doObj.getVariableValueBOOL());
        ps.setBoolean(9, doObj.getIsResult());
        ps.setBigDecimal(10, doObj.get_OId().toBigDecimal());
        // The WHERE clause matches the version the DO holds, while parameter 1 writes
        // the new version.
        ps.setInt(11, doObj.get_Version());
    }

    // ── SHKProcessData flush methods ────────────────────────────────────

    private void flushProcessDataInsertBatch() {
        List<ProcessDataDO> buffer = processDataInsertBuffer.get();
        // An empty or absent buffer returns before a connection is taken.
        if (buffer == null || buffer.isEmpty()) return;

        DataSource ds = (DataSource) WorkflowUtil.getApplicationContext().getBean("setupDataSource");
        Connection conn = null;
        PreparedStatement ps = null;
        int batchSize = buffer.size();

        try {
            conn = DataSourceUtils.getConnection(ds);
            // There is no IsResult column, unlike the activity insert, so OrdNo, CNT, oid and
            // version sit at 11 to 14.
            String sql = "INSERT INTO SHKProcessData "
                    + "(Process, VariableDefinitionId, VariableType, VariableValue, VariableValueXML, "
                    + "VariableValueVCHAR, VariableValueDBL, VariableValueLONG, VariableValueDATE, VariableValueBOOL, "
                    + "OrdNo, CNT, oid, version) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            ps = conn.prepareStatement(sql);

            for (ProcessDataDO doObj : buffer) {
                populateProcessDataInsertStatement(ps, doObj);
                ps.addBatch();
            }

            // A missing state field fails here, before the batch runs, and the buffer goes to the
            // fallback.
            resolveSaveStateFields(buffer);
            ps.executeBatch();
            for (ProcessDataDO doObj : buffer) {
                // The objects are marked stored and clean, since their own saves never ran.
                writeField(doObj, "persistent", Boolean.TRUE);
                writeField(doObj, "dirty", Boolean.FALSE);
            }

            LogUtil.debug(LOG_CLASS, "Batch inserted " + batchSize + " SHKProcessData rows");
        } catch (Exception e) {
            LogUtil.error(LOG_CLASS, e, "Batch INSERT SHKProcessData failed (" + batchSize + " rows) — falling back");
            // Removes processDataInsertBuffer and saves each object individually.
            fallbackSaves(buffer, processDataInsertBuffer);
        } finally {
            closeQuietly(ps, conn, ds);
        }
    }

    /**
     * Same binding rules as the activity insert; the type code decides which of the DBL, LONG and
     * BOOL columns gets a value.
     */
    private void populateProcessDataInsertStatement(PreparedStatement ps, ProcessDataDO doObj) throws Exception {
        ps.setBigDecimal(1, doObj.oid_getProcess());
        ps.setString(2, doObj.getVariableDefinitionId());
        ps.setShort(3, doObj.getVariableType());
        setBytes(ps, 4, doObj.getVariableValue());
        setString(ps, 5, doObj.getStringVariableValueXML());
        setString(ps, 6, doObj.getVariableValueVCHAR());
        setDouble(ps, 7, doObj.getVariableType(), 2, doObj.getVariableValueDBL());
        setLong(ps, 8, doObj.getVariableType(), 1, doObj.getVariableValueLONG());
        setTimestamp(ps, 9, doObj.getVariableValueDATE());
        setBoolean(ps, 10, doObj.getVariableType(), 0, doObj.getVariableValueBOOL());
        ps.setInt(11, doObj.getOrdNo());
        ps.setBigDecimal(12, doObj.getCNT());
        ps.setBigDecimal(13, doObj.get_OId().toBigDecimal());
        // New process rows start at version 0.
        ps.setInt(14, 0);
    }

    /**
     * UPDATE counterpart for SHKProcessData, following flushUpdateBatch step for step.
     */
    private void flushProcessDataUpdateBatch() {
        List<ProcessDataDO> buffer = processDataUpdateBuffer.get();
        if (buffer == null || buffer.isEmpty()) return;

        DataSource ds = (DataSource) WorkflowUtil.getApplicationContext().getBean("setupDataSource");
        Connection conn = null;
        PreparedStatement ps = null;
        int batchSize = buffer.size();

        try {
            conn = DataSourceUtils.getConnection(ds);
            // No IsResult column is set, so oid and version are parameters 9 and 10.
            String sql = "UPDATE SHKProcessData SET "
                    + "version=?, VariableValue=?, VariableValueXML=?, "
                    + "VariableValueVCHAR=?, VariableValueDBL=?, VariableValueLONG=?, "
                    + "VariableValueDATE=?, VariableValueBOOL=? "
                    + "WHERE oid=? AND version=?";

            ps = conn.prepareStatement(sql);

            for (ProcessDataDO doObj : buffer) {
                populateProcessDataUpdateStatement(ps, doObj);
                ps.addBatch();
            }

            resolveSaveStateFields(buffer);
            ps.executeBatch();
            for (ProcessDataDO doObj : buffer) {
                // Moves the object to the version just written, as a single save does, so a later
                // update of the same object matches its row.
                writeField(doObj, "version", doObj.get_NewVersion());
                writeField(doObj, "dirty", Boolean.FALSE);
            }

            LogUtil.debug(LOG_CLASS, "Batch updated " + batchSize + " SHKProcessData rows");
        } catch (Exception e) {
            LogUtil.error(LOG_CLASS, e, "Batch UPDATE SHKProcessData failed (" + batchSize + " rows) — falling back");
            fallbackSaves(buffer, processDataUpdateBuffer);
        } finally {
            closeQuietly(ps, conn, ds);
        }
    }

    /**
     * New version at 1, value columns at 2 to 8, oid at 9, and the held version at 10 for the
     * WHERE match.
     */
    private void populateProcessDataUpdateStatement(PreparedStatement ps, ProcessDataDO doObj) throws Exception {
        ps.setInt(1, doObj.get_NewVersion());
        setBytes(ps, 2, doObj.getVariableValue());
        setString(ps, 3, doObj.getStringVariableValueXML());
        setString(ps, 4, doObj.getVariableValueVCHAR());
        setDouble(ps, 5, doObj.getVariableType(), 2, doObj.getVariableValueDBL());
        setLong(ps, 6, doObj.getVariableType(), 1, doObj.getVariableValueLONG());
        setTimestamp(ps, 7, doObj.getVariableValueDATE());
        setBoolean(ps, 8, doObj.getVariableType(), 0, doObj.getVariableValueBOOL());
        ps.setBigDecimal(9, doObj.get_OId().toBigDecimal());
        ps.setInt(10, doObj.get_Version());
    }

    // ── Shared JDBC helpers ──────────────────────────────────────────────

    private <T> void fallbackSaves(List<T> buffer, ThreadLocal<List<T>> tl) {
        // Removing the thread-local first makes aroundActivityDataSave or aroundProcessDataSave
        // find no list and run the real save instead of buffering again.
        tl.remove();  // prevent re-buffering
        for (T doObj : buffer) {
            try {
                // save(boolean) is looked up as a public method on the runtime class and called
                // with false.
                doObj.getClass().getMethod("save", boolean.class).invoke(doObj, false);
            } catch (Exception e2) {
                // A failing object is logged and the loop goes on with the rest.
                LogUtil.error(LOG_CLASS, e2, "Fallback individual save also failed for " + doObj.getClass().getSimpleName());
            }
        }
    }

    private void setBytes(PreparedStatement ps, int idx, byte[] val) throws SQLException {
        // With no byte value, the parameter is bound as NULL typed BINARY.
        if (val != null) ps.setBytes(idx, val);
        else ps.setNull(idx, java.sql.Types.BINARY);
    }

    private void setString(PreparedStatement ps, int idx, String val) throws SQLException {
        if (val != null) ps.setString(idx, val);
        else ps.setNull(idx, java.sql.Types.VARCHAR);
    }

    private void setDouble(PreparedStatement ps, int idx, short type, int dblType, double val) throws SQLException {
        // The primitive getter always yields a number, so the type code decides whether it is
        // bound or NULL.
        if (type == dblType) ps.setDouble(idx, val);
        else ps.setNull(idx, java.sql.Types.DOUBLE);
    }

    private void setLong(PreparedStatement ps, int idx, short type, int longType, long val) throws SQLException {
        // The long is bound only when the type equals longType, which the callers pass as 1.
        if (type == longType) ps.setLong(idx, val);
        else ps.setNull(idx, java.sql.Types.BIGINT);
    }

    private void setTimestamp(PreparedStatement ps, int idx, Timestamp val) throws SQLException {
        // With no date, the parameter is bound as NULL typed TIMESTAMP.
        if (val != null) ps.setTimestamp(idx, val);
        else ps.setNull(idx, java.sql.Types.TIMESTAMP);
    }

    private void setBoolean(PreparedStatement ps, int idx, short type, int boolType, boolean val) throws SQLException {
        // NULL is typed BOOLEAN on PostgreSQL and SMALLINT elsewhere.
        if (type == boolType) ps.setBoolean(idx, val);
        else ps.setNull(idx, usesNativeBoolean(ps) ? java.sql.Types.BOOLEAN : java.sql.Types.SMALLINT);
    }

    private boolean usesNativeBoolean(PreparedStatement ps) throws SQLException {
        // Asks the driver for its product name on each call and matches "postgresql"
        // case-insensitively.
        String product = ps.getConnection().getMetaData().getDatabaseProductName();
        return product != null && product.toLowerCase(Locale.ROOT).contains("postgresql");
    }

    private void closeQuietly(PreparedStatement ps, Connection conn, DataSource ds) {
        // A close failure is ignored. The connection is returned through DataSourceUtils rather
        // than closed directly, so a transaction-bound connection stays open.
        if (ps != null) try { ps.close(); } catch (SQLException e) {}
        if (conn != null) DataSourceUtils.releaseConnection(conn, ds);
    }

    // ── Eager init ───────────────────────────────────────────────────────
    // Warms the reflection caches up front; if this fails, the handles are
    // resolved lazily on first use.
    public static void init() {
        // Resolves the fields and the method the advices use on WfActivityImpl and the two DO
        // classes; the version field is left to the first flush.
        try {
            accessibleField(ActivityDataDO.class, "persistent");
            accessibleField(ActivityDataDO.class, "dirty");
            accessibleField(ProcessDataDO.class, "persistent");
            accessibleField(ProcessDataDO.class, "dirty");

            accessibleField(WfActivityImpl.class, "activitiesProcessContext");
            accessibleField(WfActivityImpl.class, "key");
            accessibleField(WfActivityImpl.class, "variableIdsToPersist");
            accessibleMethod(WfActivityImpl.class, "getProcessDefinition", WMSessionHandle.class);

            LogUtil.info(LOG_CLASS, "VariableDataBatchAspect reflective handles initialised");
        } catch (Throwable t) {
            // Any Throwable, including errors, is logged and swallowed; accessibleField and
            // accessibleMethod resolve again on first use.
            LogUtil.error(LOG_CLASS, t, "Unable to eagerly initialise VariableDataBatchAspect reflective handles; will retry lazily");
        }
    }

    // ── Common reflection helpers ───────────────────────────────────────

    /** Convenience wrapper that returns the instance field contents. */
    private static Object readField(Object target, String fieldName) throws Exception {
        // Uses the runtime class of target, so a field declared on a superclass is found by the
        // hierarchy walk.
        return accessibleField(target.getClass(), fieldName).get(target);
    }

    /**
     * Write an instance field value through the cached accessible Field.
     */
    private static void writeField(Object target, String fieldName, Object value) throws Exception {
        // Writes through the same cached Field that readField uses; a missing field throws
        // NoSuchFieldException.
        accessibleField(target.getClass(), fieldName).set(target, value);
    }

    /**
     * State-field resolver for buffers of SHKActivityData / SHKProcessData
     * DOs.  Ensures the {@code persistent} / {@code dirty} / {@code version}
     * field handles are resolved for all class(es) in {@code buffer} before
     * the batch executes.
     */
    private static void resolveSaveStateFields(List<?> buffer) throws NoSuchFieldException {
        // After the first object of a class, each further object costs only map lookups, since
        // accessibleField caches per class.
        for (Object doObj : buffer) {
            accessibleField(doObj.getClass(), "persistent");
            accessibleField(doObj.getClass(), "dirty");
            accessibleField(doObj.getClass(), "version");
        }
    }

    /**
     * Resolve a field using the {@link #QUERIED_HANDLES} class-value
     * cache first, and {@link #FIELD_CACHE} (keyed by declaring-class+name)
     * as a fallback so both cache tiers stay coherent.  The declared-field
     * lookup walks up the inheritance chain to locate an inherited field.
     * Not-found is not cached.
     *
     * <p><b>Thread-safety.</b> Two racing threads may both resolve the field
     * and call {@link Field#setAccessible(boolean)}, but
     * {@link ConcurrentHashMap#putIfAbsent} keeps the returned {@code Field}
     * stable for all subsequent readers.
     */
    private static Field accessibleField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        ConcurrentHashMap<String, Object> queried = QUERIED_HANDLES.get(clazz);
        // Fast path: a per-class hit returns without walking the hierarchy.
        Object hit = queried.get(fieldName);
        if (hit instanceof Field) return (Field) hit;

        // Walk up the inheritance chain to locate the declared field.
        Field found = findDeclaredField(clazz, fieldName);
        // Key by declaring class so every subclass of the same field sees
        // the same memoised Field instance (and only calls setAccessible
        // once).
        String key = found.getDeclaringClass().getName() + '#' + fieldName;
        // If another class already resolved the same declared field, its accessible instance is
        // reused.
        Field f = FIELD_CACHE.get(key);
        if (f == null) {
            found.setAccessible(true);
            FIELD_CACHE.putIfAbsent(key, found);
            // Re-read after putIfAbsent, so the instance stored by whichever thread won a race is
            // returned.
            f = FIELD_CACHE.get(key);
        }
        // The per-class map now points at the shared Field, so later lookups from this class stop
        // at the fast path.
        queried.putIfAbsent(fieldName, f);
        return f;
    }

    /**
     * Resolve a method using the same cache strategy as
     * {@link #accessibleField}.
     */
    private static Method accessibleMethod(Class<?> clazz, String methodName, Class<?>... paramTypes)
            throws NoSuchMethodException {
        // Build a stable key that uniquely identifies the signature.
        StringBuilder params = new StringBuilder();
        // For getProcessDefinition(WMSessionHandle) this yields
        // ",org.enhydra.shark.api.client.wfmc.wapi.WMSessionHandle"; a method with no parameters
        // yields an empty suffix.
        for (Class<?> p : paramTypes) params.append(',').append(p.getName());

        ConcurrentHashMap<String, Object> queried = QUERIED_HANDLES.get(clazz);
        // The leading '#' keeps method keys apart from the bare field names stored in the same
        // per-class map.
        String queriedKey = '#' + methodName + params;
        Object hit = queried.get(queriedKey);
        if (hit instanceof Method) return (Method) hit;

        Method found = findDeclaredMethod(clazz, methodName, paramTypes);
        String key = found.getDeclaringClass().getName()
                + '#' + methodName + params;
        // Keyed by declaring class, so subclasses that inherit the method share one Method object
        // and call setAccessible on it only once.
        Method m = METHOD_CACHE.get(key);
        if (m == null) {
            found.setAccessible(true);
            METHOD_CACHE.putIfAbsent(key, found);
            m = METHOD_CACHE.get(key);
        }
        // Later lookups from this class hit the per-class map directly.
        queried.putIfAbsent(queriedKey, m);
        return m;
    }

    /** Walk up the class hierarchy looking for a declared field. */
    private static Field findDeclaredField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        // getDeclaredField sees only the fields declared on one class, so each superclass is tried
        // in turn until the null superclass of Object ends the walk.
        Class<?> c = clazz;
        while (c != null) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        // The field was found nowhere in the hierarchy; the exception carries only the field name.
        throw new NoSuchFieldException(fieldName);
    }

    /** Walk up the class hierarchy looking for a declared method. */
    private static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?>... paramTypes)
            throws NoSuchMethodException {
        Class<?> c = clazz;
        while (c != null) {
            try {
                // The parameter types must match exactly at each level of the walk.
                return c.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        // The method was found nowhere in the hierarchy; the exception names only the method.
        throw new NoSuchMethodException(methodName);
    }
}
