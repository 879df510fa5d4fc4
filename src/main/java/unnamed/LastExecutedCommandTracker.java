/*
 * Records the class of the last executed command and keeps the latest non-null result, since
 * setResult ignores null and a later null never overwrites an earlier value.
 */
package unnamed;

import javax.annotation.Nullable;

public class LastExecutedCommandTracker extends Command<Object, Object>
{
    private Class<?> lastCommandClass;

    @Override
    protected synchronized void setResult(Object result)
    {
        if(result != null)
        {
            super.setResult(result);
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
    {
        T result = super.onExecuteCommand(cmd);
        setResult(result);
        lastCommandClass = cmd.getClass();
        return result;
    }

    public Class<?> getLastCommandClass()
    {
        return lastCommandClass;
    }
}
