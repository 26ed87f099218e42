/*
 * Builds ProjectConfig in an annotation-driven Spring context and checks that the module's beans
 * exist and that LogService is wired to the same LogManager bean. It also checks what
 * LogManager.main prints to standard output.
 */
package com.weldabex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weldabex.framework.events.EventTarget;
import com.weldabex.log.actor.HelloActor;
import com.weldabex.log.manager.LogManager;
import com.weldabex.log.service.rest.LogService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ProjectConfigTest {

    @Test
    public void contextHoldsTheModuleBeans() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ProjectConfig.class)) {
            assertTrue(context.getBean("weldabexLog.eventTarget") instanceof EventTarget);
            context.getBean(HelloActor.class);
            LogManager logManager = context.getBean(LogManager.class);
            LogService logService = context.getBean(LogService.class);
            // DirectFieldAccessor reads the field itself, so LogService needs no getter for this
            // check.
            assertSame(logManager, new DirectFieldAccessor(logService).getPropertyValue("logManager"));
        }
    }

    @Test
    public void logManagerMainPrintsTheNumberOfPieces() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush on, and the finally block restores System.out even if
        // main throws, so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            LogManager.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops any trailing line separator before the comparison.
        assertEquals("6", printed.toString().trim());
    }
}
