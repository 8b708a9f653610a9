package br.com.draderex.tpnlibrary;

/**
 * Work that needs the Lua state; TPNEnvironment.dispatchTask runs it on the Lua thread.
 */
public interface TPNRuntimeTask {
    /**
     * runtime is the one given to TPNEnvironment.init, read when the task runs.
     */
    void executeUsing(TPNRuntime runtime);
}
