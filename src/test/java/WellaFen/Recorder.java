package WellaFen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: records each call on the interfaces it stands for, as "name [arguments]". */
public final class Recorder implements InvocationHandler {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
        events.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
        return null;
    }

    /** The first argument of each call of that name. */
    public List<Object> all(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call[1]);
            }
        }
        return found;
    }

    /** The first argument of the last call of that name. */
    public Object last(String name) {
        List<Object> found = all(name);
        return found.get(found.size() - 1);
    }

    /** Waits up to ten seconds for an event, starting so, that another thread reports. */
    public boolean await(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }
}
