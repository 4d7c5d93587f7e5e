// Stand-in of the host platform: the channel of commands to the client; the commands are recorded.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map<String, Object>> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("key", key);
        call.put("method", methodName);
        call.put("args", Arrays.asList(args));
        calls.add(call);
    }

    public List<Map<String, Object>> calls() {
        return calls;
    }
}
