package org.enhydra.shark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;
import org.prinevik.workflow.shark.VariableDataBatchAspect;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * For the tests: starts the program's context once, as the engine's host does, hands its
 * DataSource to the engine stand-in and collects every log message, the aspect's debug included.
 */
final class Engine {
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static final Logger ASPECT_LOG = Logger.getLogger(VariableDataBatchAspect.class.getName());

    static {
        // Otherwise the logger inherits the root's INFO level and drops the aspect's FINE records
        // before any handler sees them.
        ASPECT_LOG.setLevel(Level.FINE);
        Logger.getLogger("").addHandler(new Handler() {
            // Only the raw message is kept, with no level and no parameter substitution.
            @Override public void publish(LogRecord r) { LOG.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    static final ClassPathXmlApplicationContext CONTEXT = new ClassPathXmlApplicationContext("applicationContext.xml");
    static final DataSource DATA_SOURCE = CONTEXT.getBean("setupDataSource", DataSource.class);
    static final JdbcTemplate JDBC = new JdbcTemplate(DATA_SOURCE);

    static {
        DODSPersistentManager.setDataSource(DATA_SOURCE);
    }

    /**
     * Prefix match, so a message with detail appended after the given text, such as a row count in
     * brackets, still counts.
     */
    static long count(String message) {
        return LOG.stream().filter(m -> m.startsWith(message)).count();
    }

    private Engine() {}
}
