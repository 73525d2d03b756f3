// Stand-in for cn.finalteam.okhttpfinal.HttpCycleContext (OkHttpFinal): owner of a group of requests.
package cn.finalteam.okhttpfinal;

public interface HttpCycleContext {
    String getHttpTaskKey();
}
