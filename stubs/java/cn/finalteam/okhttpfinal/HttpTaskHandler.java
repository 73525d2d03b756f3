// Stand-in for cn.finalteam.okhttpfinal.HttpTaskHandler (OkHttpFinal): running calls kept by their owner's task key.
package cn.finalteam.okhttpfinal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class HttpTaskHandler {
    private static final HttpTaskHandler INSTANCE = new HttpTaskHandler();
    private final Map<String, List<Call>> tasks = new HashMap<>();

    public static HttpTaskHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addTask(String key, Call call) {
        List<Call> calls = tasks.get(key);
        if (calls == null) {
            calls = new ArrayList<>();
            tasks.put(key, calls);
        }
        calls.add(call);
    }

    /** Cancels every call of this key; none of them calls back any more. */
    public synchronized void removeTask(String key) {
        List<Call> calls = tasks.remove(key);
        if (calls != null) {
            for (Call call : calls) {
                call.cancel();
            }
        }
    }

    /** Drops one finished call; false when it had been removed or cancelled already. */
    synchronized boolean finishTask(String key, Call call) {
        List<Call> calls = tasks.get(key);
        if (calls == null || !calls.remove(call)) {
            return false;
        }
        if (calls.isEmpty()) {
            tasks.remove(key);
        }
        return true;
    }

    /** Cancels and drops the calls that were started for this url. */
    synchronized void cancelUrl(String url) {
        for (List<Call> calls : tasks.values()) {
            for (Iterator<Call> it = calls.iterator(); it.hasNext(); ) {
                Call call = it.next();
                if (url.equals(call.request().tag())) {
                    call.cancel();
                    it.remove();
                }
            }
        }
    }
}
