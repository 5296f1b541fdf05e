import com.google.gson.JsonObject;
import com.vmware.stellar.subprocess.PeriodicScriptPlugin;

/**
 * Does the host's part for a PeriodicScriptPlugin: runs its lifecycle around three executes and
 * prints each message that the plugin posts. Arguments: the script's path and the plugin's source.
 */
public class PluginExample {

    public static void main(String[] args) throws Exception {
        PeriodicScriptPlugin plugin = new PeriodicScriptPlugin();
        plugin.setScript(args[0]);
        plugin.setSource(args[1]);
        plugin.register();
        plugin.onStart();
        for (int run = 0; run < 3; ++run) {
            plugin.execute();
            for (JsonObject message; (message = plugin.getMessageQueue().poll()) != null;) {
                System.out.println(message);
            }
            Thread.sleep(1000);
        }
        plugin.onStop();
        plugin.deflate();
        plugin.cleanup();
        plugin.unregister();
    }
}
