/*
 * Starts a further context, as the engine's host would, and checks what start-up must leave
 * behind.
 */
package org.enhydra.shark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class StartTest {

    @Test
    void loadingTheContextStartsTheProgram() throws Exception {
        // Reading LOG first runs Engine's set-up, which loads its own context and logs the same
        // messages. Clearing now keeps those messages out of the counts.
        Engine.LOG.clear();
        // Left open: from now on WorkflowUtil answers with this context, as the program's would
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");

        // WorkflowUtil keeps one static context, so the newest context to start replaces Engine's.
        assertSame(context, WorkflowUtil.getApplicationContext());
        DataSource ds = (DataSource) WorkflowUtil.getApplicationContext().getBean("setupDataSource");
        try (Connection c = ds.getConnection()) {
            assertTrue(c.isValid(5));
        }
        assertEquals(1, Engine.count("VariableDataBatchAspect reflective handles initialised"));
        assertEquals(1, Engine.count("Shark id-allocator reflective handles initialised"));
    }
}
