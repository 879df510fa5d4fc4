/*
 * Tests for the command framework, the status helpers and the priority task queue. Most tests
 * build Steps that add their name to a shared log and return a fixed status, so the log's contents
 * show which commands ran and in what order. The tests cover sequential and simultaneous groups,
 * factory wrappers, callback dispatchers and chains, cancelling a delay, a group or a message
 * send, and a queue that re-sorts tasks when their priority changes. Each test builds its own log,
 * queue or group, so no state is shared between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailbox.cmd.imap.CancelledCommandObserver;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.serverapi.request.PrioritizedFutureTask;
import ru.pelraro.util.Priority;
import ru.pelraro.util.PriorityRunnable;

/**
 * Runs under Robolectric so the Android classes the command code touches work on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandCoreTest {

    /**
     * Records its name when it runs and returns the status it was given.
     */
    static class Step extends CommandResult<String, CommandStatus<?>> {
        /**
         * Shared by every Step in one test, so the order of its entries is the order in which the
         * Steps ran.
         */
        private final List<String> mLog;
        private final CommandStatus<?> mStatus;

        Step(String name, List<String> log, CommandStatus<?> status) {
            super(name);
            mLog = log;
            mStatus = status;
        }

        @Override
        protected CommandStatus<?> onExecute() {
            // Locks the shared ArrayList because the same Step type also runs inside
            // SimultaneousCommandGroup, where adds could come from more than one thread.
            synchronized (mLog) {
                // The name passed to super(name) comes back from getParams, which is what the log
                // assertions compare against.
                mLog.add(getParams());
            }
            // The status may be null (see the equality test); it is returned as given.
            return mStatus;
        }
    }

    /**
     * A group that keeps the last status and stops at the first one that is not OK, the way the
     * registration commands do.
     */
    static class StopOnErrorGroup extends Command<Object, Object> {
        /**
         * Runs the command through super, stores its result as the group's result, and drops every
         * queued command on the first result that StatusUtils.statusOK rejects. Because
         * statusOK(null) is false, a null result also stops the group.
         */
        @Override
        protected <T> T onExecuteCommand(CommandResult<?, T> command) {
            T result = super.onExecuteCommand(command);
            setResult(result);
            if (!StatusUtils.statusOK(result)) {
                removeAllCommands();
            }
            return result;
        }
    }

    @Test
    public void statusChecks() {
        // OK and NOT_MODIFIED count as success; ERROR, CANCELLED and null do not.
        assertTrue(StatusUtils.statusOK(new CommandStatus.OK<String>("x")));
        assertTrue(StatusUtils.statusOK(new CommandStatus.NOT_MODIFIED<Object>()));
        assertFalse(StatusUtils.statusOK(new CommandStatus.ERROR<Object>()));
        assertFalse(StatusUtils.statusOK(new CommandStatus.CANCELLED<Object>()));
        assertFalse(StatusUtils.statusOK(null));
        // A CommonResponse built from a value passes; one built from an SQLException fails.
        assertTrue(CommandStatusUtils.statusOK(new AsyncDbHandler.CommonResponse<Object, Integer>(3)));
        assertFalse(CommandStatusUtils.statusOK(new AsyncDbHandler.CommonResponse<Object, Integer>(new SQLException("x"))));
        assertTrue(StatusUtils.statusRedirect(new CommandStatus.REDIRECT<String>("http://example.com/")));
        // The status code given to the constructor comes back as the status data.
        assertEquals(Integer.valueOf(400), new CommandStatus.ERROR_WITH_STATUS_CODE(400).getData());
    }

    @Test
    public void groupRunsItsCommandsInOrderAndStopsOnError() {
        List<String> log = new ArrayList<>();
        StopOnErrorGroup group = new StopOnErrorGroup();
        group.addCommand(new Step("b", log, new CommandStatus.OK<Object>()));
        group.addCommand(new Step("c", log, new CommandStatus.ERROR<Object>()));
        group.addCommand(new Step("d", log, new CommandStatus.OK<Object>()));
        // Added last but placed at the front, so "a" runs before "b".
        group.addCommandAtFront(new Step("a", log, new CommandStatus.OK<Object>()));

        Object result = group.execute();

        // "d" is missing because the ERROR from "c" made the group call removeAllCommands.
        assertEquals(java.util.Arrays.asList("a", "b", "c"), log);
        assertTrue(result instanceof CommandStatus.ERROR);
        assertFalse(group.hasMoreCommands());
    }

    @Test
    public void commandFactoryGivesTheWrappedResult() {
        List<String> log = new ArrayList<>();
        CommandStatus.OK<String> ok = new CommandStatus.OK<>("data");
        Command<?, ?> wrapped = CommandFactory.create(new Step("only", log, ok));
        // The wrapper returns the wrapped command's very result object, not a copy.
        assertSame(ok, wrapped.execute());
        // The wrapper reports the class of the command it wraps.
        assertEquals(Step.class, ((CommandFactory) wrapped).getCommandClass());

        CommandStatus.ERROR<String> error = new CommandStatus.ERROR<>("e");
        // toGroup hands back the wrapped result even when it is an ERROR.
        assertSame(error, CommandFactory.toGroup(new Step("grouped", log, error)).execute());
        // One shared log spans both wrappers, so both commands must have run once each, in call
        // order.
        assertEquals(java.util.Arrays.asList("only", "grouped"), log);
    }

    @Test
    public void commandGroupRunsItsCommandsOneAfterTheOther() {
        List<String> log = new ArrayList<>();
        CommandGroup group = new CommandGroup(new Step("x", log, new CommandStatus.OK<Object>()),
                new Step("y", log, new CommandStatus.ERROR<Object>()));
        group.execute();
        // Only checks run order; "y" is last, so this says nothing about stopping after an error.
        assertEquals(java.util.Arrays.asList("x", "y"), log);
    }

    @Test
    public void commandsWithoutParamsAreEqualOnlyToThemselves() {
        List<String> log = new ArrayList<>();
        // Two Steps with equal params compare equal even though they are distinct objects.
        assertEquals(new Step("same", log, null), new Step("same", log, null));
        // Commands built without params compare unequal even to an identical new instance.
        assertFalse(new CommandGroup().equals(new CommandGroup()));
    }

    @Test
    public void callbackDispatcherHandsEachResultToItsSubscribers() {
        final List<String> log = new ArrayList<>();
        final List<Object> seen = new ArrayList<>();
        CallbackDispatcher dispatcher = new CallbackDispatcher();
        dispatcher.subscribe(new Step("one", log, new CommandStatus.OK<Object>("1")),
                new CallbackDispatcher.ResultCallback2<Step, CommandStatus<?>>() {
                    @Override
                    public void onResult(CallbackDispatcher.ControlPort port, Step command, CommandStatus<?> result) {
                        seen.add(result.getData());
                        // A command enqueued from inside the callback still runs within the same
                        // dispatcher.execute() call.
                        port.enqueueCommand(new Step("two", log, new CommandStatus.OK<Object>("2")));
                    }
                });
        dispatcher.execute();
        assertEquals(java.util.Arrays.asList("one", "two"), log);
        // Only "one" has a subscriber, so exactly one result is seen, even though "two" also ran.
        assertEquals(Collections.<Object>singletonList("1"), seen);
    }

    @Test
    public void resultChainGoesStepByStepAndStopsAtTheFirstFailure() {
        final List<String> log = new ArrayList<>();
        ResultCommandChain chain = new ResultCommandChain();
        chain.subscribe(new Step("a", log, new CommandStatus.OK<Object>()),
                new CallbackDispatcher.ResultCallback2<Step, CommandStatus<?>>() {
                    @Override
                    public void onResult(CallbackDispatcher.ControlPort port, Step command, CommandStatus<?> result) {
                        // Subscribes through the port from inside the first callback, nesting the
                        // chain one level deeper.
                        port.subscribe(new Step("b", log, new CommandStatus.ERROR<Object>()),
                                new CallbackDispatcher.ResultCallback2<Step, CommandStatus<?>>() {
                                    @Override
                                    public void onResult(CallbackDispatcher.ControlPort port, Step command, CommandStatus<?> result) {
                                        port.enqueueCommand(new Step("c", log, new CommandStatus.OK<Object>()));
                                    }
                                });
                    }
                });

        Object result = chain.execute();

        // "c" never runs: the chain stops at b's ERROR, and that ERROR becomes the chain's result.
        assertEquals(java.util.Arrays.asList("a", "b"), log);
        assertTrue(result instanceof CommandStatus.ERROR);
    }

    @Test
    public void simultaneousGroupReportsEveryCommand() {
        List<String> log = new ArrayList<>();
        Step first = new Step("first", log, new CommandStatus.OK<Object>());
        Step second = new Step("second", log, new CommandStatus.ERROR<Object>());
        SimultaneousCommandGroup group = new SimultaneousCommandGroup(first, second);
        // A synchronized list, so reports arriving from more than one thread can't race on the
        // adds.
        final List<CommandResult<?, ?>> reported = Collections.synchronizedList(new ArrayList<CommandResult<?, ?>>());
        group.setListener(new SingleCompletionListener() {
            @Override
            public <T> void onSingleComplete(CommandResult<?, T> command, T result) {
                reported.add(command);
            }
        });

        group.execute();

        // Results are keyed by command instance, so each Step's own status can be looked up.
        Map<CommandResult<?, ?>, Object> results = group.getResults();
        assertTrue(results.get(first) instanceof CommandStatus.OK);
        assertTrue(results.get(second) instanceof CommandStatus.ERROR);
        // The failing command is reported too; both commands reach the listener.
        assertEquals(2, reported.size());
    }

    @Test
    public void cancelledDelayEndsAtOnce() throws Exception {
        // Ten minutes, far longer than the five-second wait below, so finishing in time proves the
        // cancel cut the wait short.
        final DelayCommand delay = new DelayCommand(TimeUnit.MINUTES.toMillis(10));
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = delay.execute();
                done.countDown();
            }
        });
        thread.start();
        // Cancel comes from the test thread and may land before or after the worker has begun
        // execute().
        delay.cancel();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A cancelled delay yields CANCELLED, not OK.
        assertTrue(result[0] instanceof CommandStatus.CANCELLED);
        assertTrue(delay.isCancelled());
    }

    @Test
    public void cancelledGroupRunsNoMoreCommands() {
        final List<String> log = new ArrayList<>();
        final StopOnErrorGroup group = new StopOnErrorGroup();
        // This command cancels its own group while running. It returns OK, so removeAllCommands is
        // never triggered and only the cancel can stop "after".
        group.addCommand(new CommandResult<String, CommandStatus<?>>("canceller") {
            @Override
            protected CommandStatus<?> onExecute() {
                log.add(getParams());
                group.cancel();
                return new CommandStatus.OK<Object>();
            }
        });
        group.addCommand(new Step("after", log, new CommandStatus.OK<Object>()));
        group.execute();
        // "after" is absent, so the group ran nothing once it was cancelled.
        assertEquals(Collections.singletonList("canceller"), log);
        assertTrue(group.isCancelled());
    }

    @Test
    public void cancellingASendStopsTheMessageAtItsNextProgressReport() throws Exception {
        // Used only as the command to cancel; its log is never read.
        final Step send = new Step("send", new ArrayList<String>(), new CommandStatus.OK<Object>());
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject("hello");
        message.setText("body of hello");
        ObservableMessage observable = new ObservableMessage(message);
        final List<Long> totals = new ArrayList<>();
        observable.addObserver(new ProgressObserver<AttachmentsUploader.UploadProgress>() {
            @Override
            public void updateProgress(AttachmentsUploader.UploadProgress progress) {
                totals.add(progress.getProgressBytes());
                // Cancels the send from inside the first progress report.
                send.cancel();
            }
        });
        // This observer is expected to throw CancelledCommandException at the first report seen
        // after send is cancelled.
        observable.addObserver(new CancelledCommandObserver<>(send));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            observable.writeTo(out);
            fail("the cancelled send went on");
        } catch (CancelledCommandObserver.CancelledCommandException expected) {
            // the transfer ends at the first report after the cancel
        }
        // A single report proves the transfer stopped at the first report.
        assertEquals(1, totals.size());
        // The bytes written equal the reported total, so nothing was written after that report.
        assertEquals(out.size(), (long) totals.get(0));
    }

    @Test
    public void priorityQueueHandsOutHighestFirstAndFollowsUpdates() throws Exception {
        PriorityRunnableQueue queue = new PriorityRunnableQueue(new PriorityQueueWrapper<PriorityRunnable>());
        PrioritizedFutureTask<String> low = task("low", Priority.LOW);
        PrioritizedFutureTask<String> medium = task("medium", Priority.MEDIUM);
        PrioritizedFutureTask<String> high = task("high", Priority.HIGH);
        queue.offer(low);
        queue.offer(medium);
        queue.offer(high);

        // Raised after being queued, so the queue must re-sort the task on the update rather than
        // only when it is offered.
        low.update(Priority.HIGH);

        // Both HIGH tasks come before medium, and the task that was HIGH from the start comes
        // ahead of the raised one.
        assertSame(high, queue.poll());
        assertSame(low, queue.poll());
        assertSame(medium, queue.poll());
        // An empty queue gives null from poll rather than blocking.
        assertNull(queue.poll());
    }

    @Test
    public void priorityQueueFollowsUpdatesOfTasksAddedAnyWay() throws Exception {
        // Tries three ways of inserting, add, a timed offer and addAll, and each one must still
        // follow later priority updates.
        for (int way = 0; way < 3; way++) {
            PriorityQueueWrapper<PriorityRunnable> queue = new PriorityQueueWrapper<>();
            PrioritizedFutureTask<String> raised = task("raised", Priority.LOW);
            queue.offer(task("medium", Priority.MEDIUM));
            if (way == 0) {
                queue.add(raised);
            } else if (way == 1) {
                queue.offer(raised, 5, TimeUnit.SECONDS);
            } else {
                queue.addAll(Collections.singletonList(raised));
            }

            raised.update(Priority.HIGH);

            // The raised task must overtake the MEDIUM task queued before it.
            assertSame(raised, queue.poll());
        }
    }

    @Test
    public void priorityQueueForgetsATaskTakenByATimedPoll() throws Exception {
        PriorityRunnableQueue queue = new PriorityRunnableQueue(new PriorityQueueWrapper<PriorityRunnable>());
        PrioritizedFutureTask<String> taken = task("taken", Priority.LOW);
        queue.offer(taken);
        assertSame(taken, queue.poll(5, TimeUnit.SECONDS));

        // The update comes after the timed poll has already taken the task, so it must not put the
        // task back.
        taken.update(Priority.HIGH);

        // Null shows the queue no longer holds the task after the timed poll.
        assertNull(queue.poll());
    }

    @Test
    public void priorityQueueGivesUpAWithdrawnTask() {
        PriorityRunnableQueue queue = new PriorityRunnableQueue(new PriorityQueueWrapper<PriorityRunnable>());
        PrioritizedFutureTask<String> withdrawn = task("withdrawn", Priority.MEDIUM);
        queue.offer(withdrawn);
        assertTrue(queue.contains(withdrawn));
        assertTrue(queue.containsAll(Collections.singletonList(withdrawn)));

        assertTrue(queue.remove(withdrawn));
        assertFalse(queue.contains(withdrawn));
        // An update after remove must not bring the withdrawn task back into the queue.
        withdrawn.update(Priority.HIGH);
        assertNull(queue.poll());
    }

    @Test
    public void priorityQueueRemovesAndRetainsByTask() {
        PriorityRunnableQueue queue = new PriorityRunnableQueue(new PriorityQueueWrapper<PriorityRunnable>());
        PrioritizedFutureTask<String> kept = task("kept", Priority.MEDIUM);
        queue.offer(kept);
        queue.offer(task("dropped", Priority.MEDIUM));

        // Returns true because the "dropped" task was taken out.
        assertTrue(queue.retainAll(Collections.singletonList(kept)));
        assertSame(kept, queue.peek());
        assertEquals(1, queue.size());
        // Removing the last task leaves the queue empty and the call returns true.
        assertTrue(queue.removeAll(Collections.singletonList(kept)));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void priorityQueueForgetsATaskTakenOffTheHead() {
        PriorityRunnableQueue queue = new PriorityRunnableQueue(new PriorityQueueWrapper<PriorityRunnable>());
        PrioritizedFutureTask<String> taken = task("taken", Priority.LOW);
        queue.offer(taken);
        // The untimed remove() takes the head, just as the timed poll does.
        assertSame(taken, queue.remove());

        // As with the timed poll, the update must not bring the task back.
        taken.update(Priority.HIGH);

        assertNull(queue.poll());
    }

    /**
     * Builds a task whose callable just returns its name. The priority is set here, before the
     * task is offered; later changes go through update so the queue can follow them.
     */
    private static PrioritizedFutureTask<String> task(final String name, Priority priority) {
        PrioritizedFutureTask<String> task = new PrioritizedFutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return name;
            }
        });
        task.setPriority(priority);
        return task;
    }
}
