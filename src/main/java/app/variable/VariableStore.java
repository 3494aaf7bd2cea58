/*
 * Name-keyed registry of Variable objects, with each method synchronized on the store. resolve,
 * addListener and setVariable create and register a missing variable on demand; getVariable only
 * looks it up. setVariable moves the update to the owner's UI thread when called from another
 * thread. resolve answers screen_height and screen_width from the owner when it reports a nonzero
 * size.
 */
package app.variable;

import app.settings.AnimationHost;

import java.util.HashMap;

public class VariableStore {
    public HashMap<String, Variable> variables;
    public AnimationHost owner;

    public VariableStore(AnimationHost owner) {
        this.owner = owner;
        this.variables = new HashMap();
    }

    /**
     * Returns null for a variable never set, including one created by this call.
     */
    public synchronized String resolve(final String name) {
        // A size of 0 falls through to an ordinary variable of that name.
        if ("screen_height".equals(name) && owner.getScreenHeight() != 0) {
            return owner.getScreenHeight() + "";
        }

        if ("screen_width".equals(name) && owner.getScreenWidth() != 0) {
            return (owner.getScreenWidth() + "");
        }

        Variable var = variables.get(name);
        if (var == null) {
            var = new Variable(owner, name);
            addVariable(var);
        }
        return var.getValue();
    }

    public synchronized void clear() {
        variables.clear();
    }

    public synchronized void addVariable(Variable var) {
        Variable old = variables.get(var.getName());
        // The first registration wins. A later Variable with the same name is not stored, which is
        // why callers look up first.
        if (old == null) {
            variables.put(var.getName(), var);
        }
    }

    public synchronized void setVariable(final String name, final String value) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task may run later on the UI thread, outside the caller's lock, so it locks
                // the store again.
                synchronized (VariableStore.this) {
                    Variable var = variables.get(name);
                    if (var == null) {
                        var = new Variable(owner, name);
                        addVariable(var);
                    }
                    var.setValue(value);
                }
            }
        };

        //不在宿主线程时转到宿主线程执行
        if (owner != null) {
            if (Thread.currentThread() != owner.uiThread) {
                // The value is set only when the handler runs, so the caller still sees the old
                // value right after this returns.
                owner.mainHandler.post(task);
                return;
            }
        }
        // On the UI thread the update runs inline. The store's lock is reentrant, so the nested
        // synchronized block does not block.
        task.run();
    }

    public synchronized void addListener(String name, VariableListener listener) {
        Variable var = variables.get(name);
        if (var == null) {
            var = new Variable(owner, name);
            addVariable(var);
        }
        var.addListener(listener);
    }

    public synchronized Variable getVariable(String name) {
        return variables.get(name);
    }
}
