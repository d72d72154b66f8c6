package ua.brinera.chat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class ExclamationChatPlugin extends JavaPlugin {
    /**
     * Stays null when Vault or its Chat service is missing, so callers of getChat must handle
     * null.
     */
    private Chat chat;
    /**
     * Assigned in onEnable; command branches check it for null because it is unset before that.
     */
    private ChatListener chatListener;

    /**
     * Keyed by the lowercase file name without ".yml", e.g. "en.yml" gives "en"; cleared and
     * rebuilt by reloadLanguages.
     */
    private final Map<String, FileConfiguration> langConfigs = new HashMap<>();

    // ignore: хто кого ігнорує
    private final Map<UUID, Set<UUID>> ignoreMap = new HashMap<>();
    // останній партнер для /reply
    private final Map<UUID, UUID> lastPrivatePartner = new HashMap<>();

    // режим чату гравця (arena / global)
    private final Map<UUID, String> chatModeMap = new HashMap<>();

    
    /**
     * Set by loadPlayerData; savePlayerData does nothing while this is still null.
     */
    private File playerDataFile;
    /**
     * Replaced by a fresh YamlConfiguration on every save, so it only ever mirrors the two
     * in-memory maps.
     */
    private FileConfiguration playerDataConfig;

    /**
     * Group 1 holds the six hex digits after "&#".
     */
    private static final Pattern HEX_PATTERN =
            Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Languages are loaded before anything calls getMessage, and the listener is created last so
     * config, messages, player data and the Vault hook already exist when its constructor receives
     * this plugin.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveDefaultLanguages();
        reloadLanguages();

        loadPlayerData();

        setupChat();

        chatListener = new ChatListener(this);
        Bukkit.getPluginManager().registerEvents(chatListener, this);

        getLogger().info("ExclamationChat v1.0.16 увімкнено!");
    }

    @Override
    public void onDisable() {
        // Writes both maps so chat modes set with save=false are persisted at shutdown.
        savePlayerData();
        getLogger().info("ExclamationChat v1.0.16 вимкнено!");
    }

    /**
     * Checks for the Vault plugin first, then for a registered Chat service; either miss only logs
     * a warning and leaves chat null.
     */
    private void setupChat() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault не знайдено. Префікси груп не працюватимуть.");
            return;
        }
        RegisteredServiceProvider<Chat> rsp = getServer().getServicesManager().getRegistration(Chat.class);
        if (rsp == null) {
            getLogger().warning("Chat-сервіс Vault не знайдено.");
            return;
        }
        this.chat = rsp.getProvider();
        if (this.chat != null) {
            getLogger().info("Підключено Vault Chat: " + chat.getName());
        }
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * Creates the data and lang folders, then copies the three bundled language files that are not
     * yet on disk.
     */
    private void saveDefaultLanguages() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
        saveLangFileIfNotExists("uk.yml");
        saveLangFileIfNotExists("en.yml");
        saveLangFileIfNotExists("fr.yml");
    }

    /**
     * Copies only when the target is absent, and saveResource is called with replace=false, so
     * edited language files are kept.
     */
    private void saveLangFileIfNotExists(String fileName) {
        File out = new File(getDataFolder(), "lang" + File.separator + fileName);
        if (!out.exists()) {
            saveResource("lang/" + fileName, false);
        }
    }

    private void reloadLanguages() {
        langConfigs.clear();

        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists() || !langDir.isDirectory()) return;

        // The filter is case-insensitive, so "EN.YML" is loaded too; the substring below drops the
        // last four characters and lowercases, giving the key "en".
        File[] files = langDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // listFiles returns null on an I/O error, in which case the map stays empty.
        if (files == null) return;

        for (File file : files) {
            String fileName = file.getName();

            // код мови з імені файлу (без ".yml")
            String langCode = fileName.substring(0, fileName.length() - 4).toLowerCase();

            FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            langConfigs.put(langCode, cfg);
        }

        getLogger().info("Завантажено мовні файли: " + langConfigs.keySet());
    }

    // ---------- Utility: кольори (hex) ----------

    public String color(String text) {
        // Null or empty input yields an empty string, which also makes getMessage return "" when
        // its default is null.
        if (text == null || text.isEmpty()) return "";

        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1);
            ChatColor hexColor = ChatColor.of("#" + hex);
            matcher.appendReplacement(buffer, hexColor.toString());
        }
        matcher.appendTail(buffer);

        // Тепер перекладаємо &
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    // ---------- Utility: повідомлення ----------

    public String getMessage(String key, String def) {
        String lang = getConfig().getString("language", "uk");
        if (lang == null || lang.isEmpty()) lang = "uk";
        lang = lang.toLowerCase();

        FileConfiguration cfgLang = langConfigs.get(lang);

        // спочатку пробуємо вибрану мову
        if (cfgLang != null && cfgLang.isString(key)) {
			return color(Objects.requireNonNull(cfgLang.getString(key)));
        }

        // тоді fallback
        if (!"uk".equals(lang)) {
            FileConfiguration ukCfg = langConfigs.get("uk");
            if (ukCfg != null && ukCfg.isString(key)) {
				return color(Objects.requireNonNull(ukCfg.getString(key)));
            }
        }

        // нічого не знайдено — повертаємо def
        return color(def);
    }

    // ---------- save player data ------

    private void loadPlayerData() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        if (!playerDataFile.exists()) {
            playerDataConfig = new YamlConfiguration();
            try {
                playerDataFile.createNewFile();
                playerDataConfig.save(playerDataFile);
            } catch (IOException e) {
                getLogger().warning("Не вдалося створити playerdata.yml: " + e.getMessage());
            }
        }
        playerDataConfig = YamlConfiguration.loadConfiguration(playerDataFile);

        ignoreMap.clear();
        chatModeMap.clear();

        // Expected layout is players.<uuid>.ignores as a list of UUID strings and
        // players.<uuid>.chat_mode as a string.
        if (playerDataConfig.isConfigurationSection("players")) {
            for (String uuidStr : Objects.requireNonNull(playerDataConfig.getConfigurationSection("players"))
                    .getKeys(false)) {
                // A malformed owner UUID skips that whole entry with a warning, while a malformed
                // UUID inside the ignores list is silently dropped.
                try {
                    UUID owner = UUID.fromString(uuidStr);

                    // ігноры
                    List<String> list = playerDataConfig.getStringList("players." + uuidStr + ".ignores");
                    Set<UUID> set = new HashSet<>();
                    for (String s : list) {
                        try {
                            set.add(UUID.fromString(s));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    // Empty ignore sets are not put in the map.
                    if (!set.isEmpty()) {
                        ignoreMap.put(owner, set);
                    }

                    // chat-mode
                    String mode = playerDataConfig.getString("players." + uuidStr + ".chat_mode", "");
                    // Modes are lowercased and only "arena" or "global" kept, so "Arena" becomes
                    // "arena" and any other value is dropped.
                    if (mode != null && !mode.isBlank()) {
                        mode = mode.toLowerCase(Locale.ROOT);
                        if (mode.equals("arena") || mode.equals("global")) {
                            chatModeMap.put(owner, mode);
                        }
                    }

                } catch (IllegalArgumentException e) {
                    getLogger().warning("Невірний UUID у playerdata.yml: " + uuidStr);
                }
            }
        }
    }

    /**
     * Builds a new file from the union of owners in both maps; an owner whose ignore set is empty
     * and who has no mode is not written at all, and a failed save is only logged.
     */
    public void savePlayerData() {
        if (playerDataFile == null) return;

        playerDataConfig = new YamlConfiguration();
        Set<UUID> allPlayers = new HashSet<>();
        allPlayers.addAll(ignoreMap.keySet());
        allPlayers.addAll(chatModeMap.keySet());

        for (UUID owner : allPlayers) {
            Set<UUID> set = ignoreMap.get(owner);
            if (set != null && !set.isEmpty()) {
                List<String> list = new ArrayList<>();
                for (UUID u : set) list.add(u.toString());
                playerDataConfig.set("players." + owner + ".ignores", list);
            }
            String mode = chatModeMap.get(owner);
            if (mode != null && !mode.isBlank()) {
                playerDataConfig.set("players." + owner + ".chat_mode", mode);
            }
        }

        try {
            playerDataConfig.save(playerDataFile);
        } catch (IOException e) {
            getLogger().warning("Не вдалося зберегти playerdata.yml: " + e.getMessage());
        }
    }

    /**
     * Returns def when the player has no stored mode.
     */
    public String getPlayerChatMode(UUID uuid, String def) {
        String mode = chatModeMap.get(uuid);
        if (mode == null || mode.isBlank()) return def;
        return mode;
    }

    /**
     * Null or unknown modes are ignored and leave any existing mode in place; with save=false the
     * change stays in memory until the next savePlayerData call.
     */
    public void setPlayerChatMode(UUID uuid, String mode, boolean save) {
        if (mode == null) return;
        mode = mode.toLowerCase(Locale.ROOT);
        if (!mode.equals("arena") && !mode.equals("global")) return;
        chatModeMap.put(uuid, mode);
        if (save) savePlayerData();
    }

    /**
     * Creates and stores an empty set when absent, so removals can leave empty entries that
     * savePlayerData then skips.
     */
    private Set<UUID> getIgnoreSet(UUID owner) {
        return ignoreMap.computeIfAbsent(owner, k -> new HashSet<>());
    }

    /**
     * Reads as "owner ignores target"; /msg and /reply call it with the receiver as owner, and it
     * never creates map entries.
     */
    private boolean isIgnoring(UUID owner, UUID target) {
        Set<UUID> set = ignoreMap.get(owner);
        return set != null && set.contains(target);
    }

    // ---------- Команди ----------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmd = command.getName().toLowerCase(Locale.ROOT);

        // /exchatreload
        if (cmd.equals("exchatreload")) {
            if (!sender.hasPermission("exclamationchat.reload")) {
                sender.sendMessage(getMessage("no_permission_reload",
                        "&cУ вас немає прав на цю команду."));
                return true;
            }
            // Config is reloaded first, missing language files restored, languages and player data
            // re-read, and only then are the listener's settings refreshed.
            reloadConfig();
            saveDefaultLanguages();
            reloadLanguages();
            loadPlayerData();
            if (chatListener != null) {
                chatListener.reloadSettings();
            }
            sender.sendMessage(getMessage("reload_success",
                    "&a[ExclamationChat] Конфіг перезавантажено."));
            return true;
        }

        // ---- далі команди тільки для гравців ----

        if (!(sender instanceof Player player)) {
            // console: msg/reply/ignore/chatspy/town/staff/chatmode*
            if (cmd.equals("msg") || cmd.equals("reply")
                    || cmd.equals("ignore") || cmd.equals("chatspy")
                    || cmd.equals("town") || cmd.equals("staff")
                    || cmd.equals("chatglobal") || cmd.equals("chatarena")) {
                sender.sendMessage(getMessage("msg_only_player",
                        "&cЦю команду може виконувати тільки гравець."));
                return true;
            }
            return false;
        }

        // /chatglobal
        if (cmd.equals("chatglobal")) {
            if (!player.hasPermission("exclamationchat.chatmode.global")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }
            // save_mode defaults to true; when false the chosen mode survives only until the next
            // save or a reload replaces it.
            boolean save = getConfig().getBoolean("strikepractice.chat_modes.save_mode", true);
            setPlayerChatMode(player.getUniqueId(), "global", save);
            player.sendMessage(getMessage("chatmode_global_enabled",
                    "&aВи перемкнулися на глобальний чат."));
            return true;
        }

        // /chatarena
        if (cmd.equals("chatarena")) {
            if (!player.hasPermission("exclamationchat.chatmode.arena")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }
            boolean save = getConfig().getBoolean("strikepractice.chat_modes.save_mode", true);
            setPlayerChatMode(player.getUniqueId(), "arena", save);
            player.sendMessage(getMessage("chatmode_arena_enabled",
                    "&aВи перемкнулися на чат арени."));
            return true;
        }

        // 1) /msg <нік> <повідомлення>
        if (cmd.equals("msg")) {
            if (!player.hasPermission("exclamationchat.msg")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }

            // Mute and antispam run before argument checks, so a malformed /msg still goes through
            // both; a true result from either ends the command.
            if (chatListener != null) {
                if (chatListener.isPlayerMutedByExternalPlugin(player)) {
                    player.sendMessage(chatListener.getMutedMessage());
                    return true;
                }
                if (chatListener.checkAndNotifyAntispam(player)) {
                    return true;
                }
            }

            if (args.length < 2) {
                player.sendMessage(getMessage("msg_usage",
                        "&cВикористання: /msg <нік> <повідомлення>"));
                return true;
            }

            String targetName = args[0];
            Player target = Bukkit.getPlayerExact(targetName);

            if (target == null || !target.isOnline()) {
                player.sendMessage(getMessage("msg_player_not_found",
                        "&cГравець &e%target% &cне знайдений.")
                        .replace("%target%", targetName));
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(getMessage("msg_cannot_self",
                        "&cНе можна писати приватні повідомлення самому собі."));
                return true;
            }

            // Everything after the target name is joined with single spaces, e.g. args
            // ["Bob","hi","there"] gives "hi there".
            String rawMessage = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

            if (chatListener != null) {
                // A null or blank result from the listener means the message is blocked, and the
                // command ends without sending anything.
                rawMessage = chatListener.sanitizeAndFilterPlayerMessage(player, rawMessage);
                if (rawMessage == null || rawMessage.trim().isEmpty()) {
                    return true;
                }
            }

            // Checked against the receiver's ignore list, after filtering, so the sender learns
            // the message was not delivered.
            if (isIgnoring(target.getUniqueId(), player.getUniqueId())) {
                player.sendMessage(getMessage("ignore_cannot_message",
                        "&cГравець &e%target% &cігнорує вас, повідомлення не доставлено.")
                        .replace("%target%", target.getName()));
                return true;
            }

            handlePrivateMessage(player, target, rawMessage);
            return true;
        }

        // 2) /reply <повідомлення>
        if (cmd.equals("reply")) {
            if (!player.hasPermission("exclamationchat.msg")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }

            if (chatListener != null) {
                if (chatListener.isPlayerMutedByExternalPlugin(player)) {
                    player.sendMessage(chatListener.getMutedMessage());
                    return true;
                }
                if (chatListener.checkAndNotifyAntispam(player)) {
                    return true;
                }
            }

            if (args.length < 1) {
                player.sendMessage(getMessage("msg_usage",
                        "&cВикористання: /reply <повідомлення>"));
                return true;
            }

            // Partners are set by handlePrivateMessage and kept only in memory, so /reply has
            // nobody to answer after a restart.
            UUID partnerId = lastPrivatePartner.get(player.getUniqueId());
            if (partnerId == null) {
                player.sendMessage(getMessage("reply_no_last",
                        "&cНікому відповідати: ви ще нікому не писали."));
                return true;
            }

            // getPlayer by UUID returns null for an offline partner, handled by the same
            // reply_no_last key with a different default text.
            Player target = Bukkit.getPlayer(partnerId);
            if (target == null || !target.isOnline()) {
                player.sendMessage(getMessage("reply_no_last",
                        "&cНікому відповідати: гравець не в мережі."));
                return true;
            }

            // Unlike /msg, every argument is part of the message.
            String rawMessage = String.join(" ", args);

            if (chatListener != null) {
                rawMessage = chatListener.sanitizeAndFilterPlayerMessage(player, rawMessage);
                if (rawMessage == null || rawMessage.trim().isEmpty()) {
                    return true;
                }
            }

            if (isIgnoring(target.getUniqueId(), player.getUniqueId())) {
                player.sendMessage(getMessage("ignore_cannot_message",
                        "&cГравець &e%target% &cігнорує вас, повідомлення не доставлено.")
                        .replace("%target%", target.getName()));
                return true;
            }

            handlePrivateMessage(player, target, rawMessage);
            return true;
        }

        // 3) /ignore
        if (cmd.equals("ignore")) {
            if (!player.hasPermission("exclamationchat.ignore")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }
            if (args.length == 0) {
                player.sendMessage(getMessage("ignore_usage",
                        "&eВикористання: /ignore <нік | list | remove <нік>>"));
                return true;
            }

            // The first argument is compared lowercased, so "list" and "remove" act as subcommands
            // in any letter case.
            String sub = args[0].toLowerCase(Locale.ROOT);
            UUID ownerId = player.getUniqueId();

            // /ignore list
            if (sub.equals("list")) {
                Set<UUID> set = ignoreMap.get(ownerId);
                if (set == null || set.isEmpty()) {
                    player.sendMessage(getMessage("ignore_list_empty",
                            "&7Ваш список ігнору порожній."));
                    return true;
                }
                List<String> names = new ArrayList<>();
                for (UUID u : set) {
                    // getName can be null for a player the server has never seen, in which case
                    // the raw UUID is shown.
                    OfflinePlayer op = Bukkit.getOfflinePlayer(u);
                    if (op.getName() != null) {
                        names.add(op.getName());
                    } else {
                        names.add(u.toString());
                    }
                }
                player.sendMessage(getMessage("ignore_list_header",
                        "&7Ви ігноруєте: &e%list%")
                        .replace("%list%", String.join(", ", names)));
                return true;
            }

            // /ignore remove <нік>
            if (sub.equals("remove")) {
                if (args.length < 2) {
                    player.sendMessage(getMessage("ignore_usage",
                            "&eВикористання: /ignore remove <нік>"));
                    return true;
                }
                String targetName = args[1];
                // getOfflinePlayer by name returns an object even for unknown names, so its UUID
                // is what gets compared with the stored set.
                OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
                UUID targetId = op.getUniqueId();

                Set<UUID> set = getIgnoreSet(ownerId);
                if (!set.contains(targetId)) {
                    player.sendMessage(getMessage("ignore_not_in_list",
                            "&eГравця &e%target% &eнемає у вашому списку ігнору.")
                            .replace("%target%", op.getName() != null ? op.getName() : targetName));
                    return true;
                }

                // Saved at once, so the removal survives a restart regardless of chat-mode
                // settings.
                set.remove(targetId);
                savePlayerData();
                player.sendMessage(getMessage("ignore_removed",
                        "&aГравця &e%target% &aвидалено зі списку ігнору.")
                        .replace("%target%", op.getName() != null ? op.getName() : targetName));
                return true;
            }

            // /ignore <нік>
            String targetName = args[0];
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            // Compared by UUID, so ignoring yourself is refused whatever case the name is typed
            // in.
            if (op.getUniqueId().equals(ownerId)) {
                player.sendMessage(getMessage("msg_cannot_self",
                        "&cНе можна ігнорувати самого себе."));
                return true;
            }

            Set<UUID> set = getIgnoreSet(ownerId);
            if (set.contains(op.getUniqueId())) {
                player.sendMessage(getMessage("ignore_already",
                        "&eГравець &e%target% &eвже є у вашому списку ігнору.")
                        .replace("%target%", op.getName() != null ? op.getName() : targetName));
                return true;
            }

            // Adding to the set returned by getIgnoreSet updates ignoreMap directly because the
            // same set object is stored there.
            set.add(op.getUniqueId());
            savePlayerData();
            player.sendMessage(getMessage("ignore_added",
                    "&aГравця &e%target% &aдодано до списку ігнору.")
                    .replace("%target%", op.getName() != null ? op.getName() : targetName));
            return true;
        }

        // 4) SpyChat
        if (cmd.equals("chatspy")) {
            if (!player.hasPermission("exclamationchat.spy")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }
            if (chatListener == null) {
                player.sendMessage(color("&cChatListener ще не ініціалізований."));
                return true;
            }

            // toggleSpy returns the new state, which picks the message shown.
            boolean enabled = chatListener.toggleSpy(player);
            if (enabled) {
                player.sendMessage(getMessage("spy_enabled",
                        "&aРежим ChatSpy увімкнено."));
            } else {
                player.sendMessage(getMessage("spy_disabled",
                        "&cРежим ChatSpy вимкнено."));
            }
            return true;
        }

        // 5) /town
        if (cmd.equals("town")) {
            if (!player.hasPermission("exclamationchat.town.send")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }

            if (chatListener != null) {
                if (chatListener.isPlayerMutedByExternalPlugin(player)) {
                    player.sendMessage(chatListener.getMutedMessage());
                    return true;
                }
                if (chatListener.checkAndNotifyAntispam(player)) {
                    return true;
                }
            }

            if (args.length == 0) {
                player.sendMessage(getMessage("channel_town_usage",
                        "&cВикористання: /town <повідомлення>"));
                return true;
            }

            // All arguments form the message; when the listener is null nothing is sent and the
            // player gets no reply.
            String rawMessage = String.join(" ", args);
            if (chatListener != null) {
                chatListener.sendChannelMessage(player, "town", rawMessage);
            }
            return true;
        }

        // 6) /staff
        if (cmd.equals("staff")) {
            if (!player.hasPermission("exclamationchat.staff.send")) {
                player.sendMessage(getMessage("no_permission_msg",
                        "&cУ вас немає прав використовувати цю команду."));
                return true;
            }

            if (chatListener != null) {
                if (chatListener.isPlayerMutedByExternalPlugin(player)) {
                    player.sendMessage(chatListener.getMutedMessage());
                    return true;
                }
                if (chatListener.checkAndNotifyAntispam(player)) {
                    return true;
                }
            }

            if (args.length == 0) {
                player.sendMessage(getMessage("channel_staff_usage",
                        "&cВикористання: /staff <повідомлення>"));
                return true;
            }

            // Same flow as /town, only with the "staff" channel name and permission.
            String rawMessage = String.join(" ", args);
            if (chatListener != null) {
                chatListener.sendChannelMessage(player, "staff", rawMessage);
            }
            return true;
        }

        // Player commands that no branch handles fall through to false.
        return false;
    }

    // ---------- Приватные сообщения ----------

    /**
     * Общий метод для /msg та /reply.
     */
    private void handlePrivateMessage(Player from, Player to, String rawMessage) {
        // Both directions use language formats, and the message is coloured once and reused for
        // the sender, receiver, console log and spy output.
        String formattedToSender;
        String formattedToReceiver;

        // форматируем по ленг-фолу и цветам
        String toFormat = getMessage("msg_to_format", "&7[Я -> %target%]&r %message%");
        String fromFormat = getMessage("msg_from_format", "&7[%sender% -> Я]&r %message%");

        String coloredMsg;

        // The listener's formatting is preferred; color() is used only when no listener exists.
        if (chatListener != null) {
            coloredMsg = chatListener.formatForPlayerMessage(rawMessage);
        } else {
            // если listener ещё не готов, просто заменим & на цвета
            coloredMsg = color(rawMessage);
        }

        // %target% is replaced before %message%, so a literal "%target%" typed by the player stays
        // as written.
        formattedToSender = toFormat
                .replace("%target%", to.getName())
                .replace("%message%", coloredMsg);

        formattedToReceiver = fromFormat
                .replace("%sender%", from.getName())
                .replace("%message%", coloredMsg);

        // отправляем
        from.sendMessage(formattedToSender);
        to.sendMessage(formattedToReceiver);

        // console log
        Bukkit.getConsoleSender().sendMessage("[PM] " + from.getName() + " -> " + to.getName() + ": " + coloredMsg);

        // обновляем lastPrivatePartner
        lastPrivatePartner.put(from.getUniqueId(), to.getUniqueId());
        lastPrivatePartner.put(to.getUniqueId(), from.getUniqueId());

        // spy
        if (chatListener != null) {
            // Spies receive both the raw text and the coloured form.
            chatListener.spyOnPrivateMessage(from, to, rawMessage, coloredMsg);
        }
    }
}
