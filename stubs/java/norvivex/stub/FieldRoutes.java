// Stand-in for the dispatcher server (stubs/): not part of the console. Field terminals signing on to a
// route: their users' route configs (rl_blk, rl_rt, rl_run, rl_veh) change as the terminal reports them.
package norvivex.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Console command {@code field-config <user> <key>=<value>...}: sets the user's configs as its terminal
 * reports them (an empty value removes the key), e.g. {@code field-config bus-12 rl_rt=14 rl_run=5}.
 */
final class FieldRoutes {

    FieldRoutes(StubServer server) {
        server.registerCommand("field-config", words -> {
            StubData.User user = words.length > 2 ? server.data.userByName(words[1]) : null;
            if (user == null) {
                return "usage: field-config <user> <key>=<value>...";
            }
            Map<String, String> configs = new LinkedHashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] keyValue = words[i].split("=", 2);
                configs.put(keyValue[0], keyValue.length > 1 && !keyValue[1].isEmpty() ? keyValue[1] : null);
            }
            server.putUserConfig(user, configs);
            return user.name + " " + user.config;
        });
    }
}
