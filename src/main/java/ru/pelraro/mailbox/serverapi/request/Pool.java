/*
 * Named executor factories handed to RequestArbitor. The arbiter stores each created pool under
 * getPoolName, and commands choose a pool by matching that name through their ExecutionPool. Names
 * with no pool fall back to the arbiter's Default pool.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ThreadPoolFactory;
import unnamed.ThreadPools;

public enum Pool implements ThreadPoolFactory {
    NETWORK {
        @Override
        public ExecutorService create(Context context) {
            // Passes a size of 4. Every other ThreadPools call here passes 1, apart from IMAP,
            // which takes no size.
            return ThreadPools.createFixedPool(context, 4);
        }
    },
    DATABASE {
        @Override
        public ExecutorService create(Context context) {
            return ThreadPools.createPool(context, 1);
        }
    },
    SYNC {
        @Override
        public ExecutorService create(Context context) {
            return ThreadPools.createNamedPool(context, 1, getPoolName());
        }
    },
    ADVERTISING {
        @Override
        public ExecutorService create(Context context) {
            return ThreadPools.createFixedPool(context, 1);
        }
    },
    SIMULTANEOUS_CMD {
        @Override
        public ExecutorService create(Context context) {
            // A cached pool makes a new thread whenever no idle one exists, so the number of
            // commands running at once here has no fixed limit.
            return Executors.newCachedThreadPool();
        }
    },
    IMAP {
        @Override
        public ExecutorService create(Context context) {
            return ThreadPools.createImapPool(context);
        }
    },
    FILE_SYSTEM {
        @Override
        public ExecutorService create(Context context) {
            return ThreadPools.createNamedPool(context, 1, getPoolName());
        }
    };

    @Override
    public String getPoolName() {
        // The pool key is the enum constant's name, so renaming a constant changes the name
        // commands must use.
        return name();
    }
}
