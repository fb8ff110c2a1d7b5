/*
 * Stand-in for the data space client API, which can't be had here: the client view of a space. A
 * task is executed on the partition that its routing value picks, with this GigaSpace set into its
 * fields marked @TaskGigaSpace, and its result or exception handed to the listener.
 */
package org.openspaces.core;

import com.mileren.async.AsyncFutureListener;
import com.mileren.async.AsyncResult;
import com.mileren.internal.client.spaceproxy.ISpaceProxy;
import com.mileren.internal.client.spaceproxy.LocalSpaceProxy;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.openspaces.core.executor.Task;
import org.openspaces.core.executor.TaskGigaSpace;

public class GigaSpace {
    private final LocalSpaceProxy proxy;

    public GigaSpace(LocalSpaceProxy proxy) {
        this.proxy = proxy;
    }

    public ISpaceProxy getSpace() {
        return proxy;
    }

    public GigaSpaceTypeManager getTypeManager() {
        return new GigaSpaceTypeManager(proxy.getSpaceImplIfEmbedded());
    }

    public int clear(Object template) {
        return proxy.clear(template, null, 0);
    }

    public <T extends Serializable> void execute(Task<T> task, Object routing, AsyncFutureListener<T> listener) {
        inject(task);
        proxy.getSpaceImplIfEmbedded().submit(routing, () -> {
            AsyncResult<T> result;
            try {
                result = new AsyncResult<>(task.execute(), null);
            } catch (Exception e) {
                result = new AsyncResult<>(null, e);
            }
            listener.onResult(result);
        });
    }

    private void inject(Object task) {
        for (Class<?> type = task.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(TaskGigaSpace.class)) {
                    try {
                        field.setAccessible(true);
                        field.set(task, this);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Can't set " + field, e);
                    }
                }
            }
        }
    }
}
