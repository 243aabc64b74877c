package com.quanorio.jmsf.meshware.context;

public class JmsfContextHolder {

    private static final ThreadLocal<JmsfContext> CONTEXT = ThreadLocal.withInitial(JmsfContext::new);

    /**
     * @return the current thread's context, a fresh one when none was set
     */
    public static JmsfContext get() {
        return CONTEXT.get();
    }

    public static void set(JmsfContext context) {
        CONTEXT.set(context);
    }

    public static void remove() {
        CONTEXT.remove();
    }
}
