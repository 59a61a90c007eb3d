/*
 * Checks that e completes only once: a with a result or an exception throws IllegalStateException
 * on a complete task, while b returns true when it completes an open task and false otherwise. A
 * null exception is refused with NullPointerException by both, without completing the task.
 */
package com.google.android.gms.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class eTest {

    @Test
    public void completesOnceWithResultOrException() {
        e<String> withResult = new e<>();
        withResult.a("done");
        IllegalStateException again = assertThrows(IllegalStateException.class, () -> withResult.a("again"));
        assertEquals("Task is already complete", again.getMessage());
        assertThrows(IllegalStateException.class, () -> withResult.a(new Exception("late")));
        // b reports a complete task with false rather than throwing.
        assertFalse(withResult.b(new Exception("late")));

        e<String> withException = new e<>();
        withException.a(new Exception("failed"));
        assertThrows(IllegalStateException.class, () -> withException.a("again"));
    }

    @Test
    public void bCompletesOnlyAnOpenTask() {
        e<String> task = new e<>();
        assertTrue(task.b(new Exception("failed")));
        assertFalse(task.b(new Exception("again")));
        // A task completed by b counts as complete for a too.
        assertThrows(IllegalStateException.class, () -> task.a("late"));
    }

    @Test
    public void nullExceptionIsRefused() {
        e<String> task = new e<>();
        NullPointerException viaA = assertThrows(NullPointerException.class, () -> task.a((Exception) null));
        assertEquals("Exception must not be null", viaA.getMessage());
        NullPointerException viaB = assertThrows(NullPointerException.class, () -> task.b(null));
        assertEquals("Exception must not be null", viaB.getMessage());
        // Neither refused call completed the task.
        task.a("done");
    }
}
