package chat.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Starts the server with the settings file named by the first argument. Its keys are the public
 * fields of ServerEngine.Options; values are booleans, numbers, strings or enum names.
 */
public class Main {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(args[0])) {
            settings.load(input);
        }
        ServerEngine.Options options = new ServerEngine.Options();
        for (String key : settings.stringPropertyNames()) {
            Field field = ServerEngine.Options.class.getField(key);
            Class type = field.getType();
            String text = settings.getProperty(key);
            field.set(options, type == boolean.class ? Boolean.valueOf(text)
                    : type == int.class || type == Integer.class ? Integer.valueOf(text)
                    : type.isEnum() ? Enum.valueOf(type, text) : text);
        }
        NetworkServer server = new NetworkServer(options.portCommand, options.portTransfer);
        server.start(options);
        // The listeners and monitors are daemon threads: this thread keeps the JVM running, and
        // the hook gives open conversations their final save.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        Thread.currentThread().join();
    }
}
