/*
 * Runs commands like any Command and, after each one finishes, offers its result to an ordered
 * list of processors that call registered callbacks. subscribe ties a callback to one command
 * instance and also adds that command; subscribeByClass ties a callback to every executed command
 * of a class or its subclasses, without adding anything. Each callback receives a ControlPort
 * through which it can subscribe, add commands, or stop the remaining processors for the current
 * result. Registration and the snapshot used for dispatch share the dispatcher's lock, and
 * dispatch runs over that copy.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class CallbackDispatcher extends Command<Object, Object> {

	private final LinkedList<Processor<?, ?>> commands = new LinkedList<Processor<?, ?>>();

	public <C extends CommandResult<?, R>, R> Subscription subscribe(C command, ResultCallback2<C, R> callback) {
		final InstanceProcessor<R, C> h = new InstanceProcessor<R, C>(command, callback);
		// Insertion and adding the command happen under the same lock that getProcessors takes for
		// its snapshot.
		synchronized (this) {
			insertProcessor(h);
			addCommand(command);
		}
		return new ProcessorHandle(h);
	}

	public <C extends CommandResult<?, R>, R> Subscription subscribeByClass(Class<? extends C> commandClass, ResultCallback2<? super C, R> callback) {
		final ClassProcessor<R, C> h = new ClassProcessor<R, C>(commandClass, callback);
		synchronized (this) {
			insertProcessor(h);
		}
		return new ProcessorHandle(h);
	}

	private void insertProcessor(Processor<?, ?> h) {
		// Scans from the tail, so h lands right after the last processor that takes precedence
		// over it, or at the front if none does. Example: starting from [class A], adding an
		// instance of A (priority 0 against 1) gives [class A, instance]. A second class-A
		// processor then skips the instance (0 < 1) and stops at the first, giving [class A, class
		// A2, instance]. A processor for an unrelated class B goes to the front.
		ListIterator<Processor<?, ?>> i = commands.listIterator(commands.size());
		while (i.hasPrevious()) {
			Processor<?, ?> previous = i.previous();
			if (previous.takesPrecedenceOver(h)) {
				i.next();
				i.add(h);
				return;
			}
		}
		commands.addFirst(h);
	}

	@Nullable
	@Override
	protected <V> V onExecuteCommand(CommandResult<?, V> cmd) {
		V r = super.onExecuteCommand(cmd);
		// A new controller per result, so stop only cuts short the dispatch of this one result.
		final CommandController controller = new CommandController();

		// Iterates over a copy, so processors added by callbacks during dispatch are not visited
		// for the current result.
		for (Processor<?, ?> s : getProcessors()) {
			//noinspection unchecked
			s.process(cmd, r, controller);
			if (controller.isStopped()) {
				break;
			}
		}
		return r;
	}

	@NonNull
	private synchronized List<Processor<?, ?>> getProcessors() {
		return new ArrayList<Processor<?, ?>>(commands);
	}


	public interface Subscription {
	}

	public interface ControlPort {

		<C extends CommandResult<?, R>, R> Subscription subscribe(C command, ResultCallback2<C, R> callback);

		void stop();

		void enqueueCommand(CommandResult<?, ?> command);
	}

	@SuppressWarnings("UnusedDeclaration")
	public interface ResultCallback2<C extends CommandResult<?, ? extends R>, R> {

		void onResult(ControlPort controlPort, C command, R result);
	}

	class CommandController implements ControlPort {

		private boolean stopped;

		private CommandController() {
		}

		@Override
		public <C extends CommandResult<?, R>, R> Subscription subscribe(C command, ResultCallback2<C, R> commandResultCallback) {
			return CallbackDispatcher.this.subscribe(command, commandResultCallback);
		}

		@Override
		public void enqueueCommand(CommandResult<?, ?> command) {
			CallbackDispatcher.this.addCommand(command);
		}

		@Override
		public synchronized void stop() {
			stopped = true;
		}

		public synchronized boolean isStopped() {
			return stopped;
		}
	}

	abstract static class Processor<C extends CommandResult<?, R>, R> {
		private final ResultCallback2<? super C, ? super R> callback;

		protected Processor(ResultCallback2<? super C, ? super R> callback) {
			this.callback = callback;
		}

		protected ResultCallback2<? super C, ? super R> getCallback() {
			return callback;
		}

		/**
		 * For the same command class, equal or higher priority wins, so class processors (1)
		 * precede instance processors (0) and equal ones keep registration order. For different
		 * classes, a processor whose class is a supertype of the other's comes first.
		 */
		public boolean takesPrecedenceOver(Processor<?, ?> other) {
			final Class<? extends CommandResult> thisCommandClass = getCommandClass();
			final Class<? extends CommandResult> otherCommandClass = other.getCommandClass();
			if (thisCommandClass.equals(otherCommandClass)) {
				return getPriority() >= other.getPriority();
			} else {
				return thisCommandClass.isAssignableFrom(otherCommandClass);
			}
		}

		public abstract Class<? extends CommandResult> getCommandClass();

		public abstract <T> void process(CommandResult<?, T> resultCommandResult, T result, ControlPort controlPort);

		public abstract int getPriority();
	}

	/**
	 * Matches by identity, so only the exact subscribed instance triggers the callback; its
	 * command class is that instance's runtime class.
	 */
	static class InstanceProcessor<R, C extends CommandResult<?, R>> extends Processor<C, R> {
		private C command;

		protected InstanceProcessor(C command, ResultCallback2<? super C, ? super R> callback) {
			super(callback);
			this.command = command;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> void process(CommandResult<?, T> cmd, T result, ControlPort controlPort) {
			if (cmd == command) {
				getCallback().onResult(controlPort, command, (R) result);
			}

		}

		@Override
		public Class<? extends CommandResult> getCommandClass() {
			return command.getClass();
		}

		@Override
		public int getPriority() {
			return 0;
		}
	}

	/**
	 * Matches any command that is an instance of the class, subclasses included.
	 */
	static class ClassProcessor<R, C extends CommandResult<?, R>> extends Processor<C, R> {

		private Class<? extends CommandResult<?, R>> commandClass;

		protected ClassProcessor(Class<? extends CommandResult<?, R>> aCommandClass, ResultCallback2<? super C, ? super R> callback) {
			super(callback);
			commandClass = aCommandClass;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> void process(CommandResult<?, T> command, T result, ControlPort controlPort) {
			if (commandClass.isInstance(command)) {
				getCallback().onResult(controlPort, (C) command, (R) result);
			}
		}

		@Override
		public Class<? extends CommandResult> getCommandClass() {
			return commandClass;
		}

		@Override
		public int getPriority() {
			return 1;
		}

		@Override
		public String toString() {
			return "Class processor " + commandClass.getSimpleName() + " by " + getCallback().getClass().getSimpleName();
		}
	}

	/**
	 * Holds the processor but exposes nothing through Subscription.
	 */
	class ProcessorHandle implements Subscription {
		private final Processor<?, ?> processor;

		public ProcessorHandle(Processor<?, ?> processor) {
			this.processor = processor;
		}
	}
}
