package org.prinevik.workflow.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands the program's application context to code that the workflow engine calls; a bean of that
 * context, so Spring sets it on start-up.
 */
public class WorkflowUtil implements ApplicationContextAware {
    private static ApplicationContext appContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        appContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }
}
