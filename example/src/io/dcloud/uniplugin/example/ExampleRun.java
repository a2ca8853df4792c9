package io.dcloud.uniplugin.example;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The example: runs the JS calls of the file named by -Dcalls under Robolectric, as the uni-app
 * runtime would. Each entry is {"method": name, "args": [...]} or {"wait": seconds}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        List<Map<String, Object>> calls = new Gson().fromJson(Files.readString(Paths.get(System.getProperty("calls"))),
                new TypeToken<List<Map<String, Object>>>() {
                }.getType());
        PluginHost host = new PluginHost(System.out::println);
        for (Map<String, Object> call : calls) {
            if (call.containsKey("wait")) {
                host.waitFor(((Number) call.get("wait")).doubleValue(), () -> false);
            } else {
                Object args = call.get("args");
                host.call((String) call.get("method"), args == null ? Collections.emptyList() : (List<Object>) args);
            }
        }
        host.waitFor(1, () -> false);
    }
}
