// Example, not part of the plug-in: does the Minecraft server's part in the stand-in server.
// Loads the plug-in's jar, then reads lines from standard input:
//   join <name> <world> <x> <y> <z> [op | perm,perm,...]    leave <name>
//   <name>: <text>    (chat, or a command starting with /)
//   /<command> [args] (from the console)                    stop
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ConsoleExample {
    private ConsoleExample() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("plugins"));
        server.out = line -> stdout.println(line.replace('§', '&'));
        server.loadPlugin(new File(args.length > 0 ? args[0] : "target/ExclamationChat-1.0.16.jar"));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            line = line.trim();
            String[] words = line.split("\\s+");
            int colon = line.indexOf(": ");
            Player speaker = colon > 0 ? server.getPlayerExact(line.substring(0, colon)) : null;
            Player leaving = words.length == 2 ? server.getPlayerExact(words[1]) : null;
            if (words[0].equals("join") && words.length >= 6) {
                Player player = server.join(words[1], words[2], Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                if (words.length > 6 && words[6].equals("op")) player.op = true;
                else if (words.length > 6) player.granted.addAll(Arrays.asList(words[6].split(",")));
            } else if (words[0].equals("leave") && leaving != null) {
                server.leave(leaving);
            } else if (line.startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            } else if (speaker != null) {
                server.chat(speaker, line.substring(colon + 2));
            } else if (!line.isEmpty()) {
                stdout.println("? " + line);
            }
        }
        server.disablePlugins();
    }
}
