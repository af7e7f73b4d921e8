package WellaFen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: records each call on the interfaces it stands for, as "name [arguments]". */
public final class Recorder implements InvocationHandler {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> lastArguments = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Object[] arguments = args == null ? new Object[0] : args;
        lastArguments.put(method.getName(), arguments);
        events.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
        return null;
    }

    /** The first argument of the last call of that name. */
    public Object last(String name) {
        return lastArguments.get(name)[0];
    }

    /** Waits up to two seconds for an event that another thread reports. */
    public boolean await(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        return events.contains(event);
    }
}
