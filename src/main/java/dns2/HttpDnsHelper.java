package dns2;

import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.test.ApiInterface;

/**
 * HttpDns工具类
 */
public final class HttpDnsHelper {

    /**
     *  按域名异步请求IP
     * @param apiInterface httpdns接口实例
     * @param config 封装的httpdns配置项
     */
    @Deprecated
    public static void requestIpsByHost(final ApiInterface apiInterface, final Config config) {

        // Only forwards the call; the request runs asynchronously in the interface's
        // implementation.
        apiInterface.doRequestIpsByHostAsync(config);

    }

}
