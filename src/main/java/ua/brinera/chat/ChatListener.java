/*
 * Intercepts each player chat message, runs it through mute, world, area, match and antispam
 * checks, cleans it, and then delivers it to one of four audiences: nearby players, the whole
 * server, the players of one match, or a named channel. reloadSettings copies every setting into
 * fields, so the constructor calls it first and a config change takes effect only after it runs
 * again. onChat and sendChannelMessage both pass text through sanitizeAndFilterPlayerMessage. The
 * send methods then build one line per recipient with mention highlighting, the sender's name
 * prefix and placeholder text, and echo it to the console and to spies who did not already get it.
 * Other plugins are reached only through name lookups and reflection, and each such call turns a
 * failure into false, null or an empty string. The antispam timestamps and the spy set live only
 * in this instance's memory, and reloadSettings does not clear them.
 */
package ua.brinera.chat;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

public class ChatListener implements Listener {

    /**
     * Owning plugin: source of the config, localized messages, logger and each player's chat mode
     * through getPlayerChatMode.
     */
    private final ExclamationChatPlugin plugin;
    /**
     * Vault chat service, read once in the constructor; when it is null, getPlayerNameWithPrefix
     * uses defaultPrefix and defaultSuffix only.
     */
    private final Chat vaultChat;

    // Основні режими чату
    private boolean enableLocal;
    /**
     * When false, onChat treats a message that starts with globalSymbol as local, and a player in
     * global mode during a match falls back to arena chat.
     */
    private boolean enableGlobal;
    /**
     * Leading text that marks a message as global; null or empty turns the check off, so every
     * message counts as local. With "!", "!hi" goes global as "hi".
     */
    private String globalSymbol;
    private boolean requireGlobalPermission;
    private String globalPermission;
    /**
     * Radius in blocks; sendLocal compares squared distances, so 100 becomes 10000.
     */
    private double localRadius;

    // Світи
    private String worldsMode; // all / whitelist / blacklist
    /**
     * Holds world names lowercased so isWorldEnabled can compare them without regard to case.
     */
    private Set<String> worldsList;

    // Зони
    private boolean areasEnabled;
    private String areasMode; // whitelist / blacklist
    /**
     * Only the value "block" cancels the event and tells the player; any other value returns
     * without cancelling, so the server's normal chat handles the message.
     */
    private String areasOutsideAction; // pass_through / block
    private String areasBypassPermission;
    /**
     * Controls whether the area rule applies to onChat.
     */
    private boolean areasApplyNormalChat;
    /**
     * Controls whether the area rule applies to sendChannelMessage, which always refuses outside
     * allowed areas whatever areasOutsideAction says.
     */
    private boolean areasApplyChannels;
    private String msgAreaNotAllowed;
    /**
     * Emptied and refilled by loadAreaBoxes on every reload; isAreaAllowed scans it linearly.
     */
    private final List<AreaBox> areaBoxes = new ArrayList<>();

    // StrikePractice
    private boolean strikePracticeEnabled;
    /**
     * Used only together with spPassThroughOutsideMatch: when both are true, onChat leaves a
     * player outside a match to normal chat, without antispam or cleaning.
     */
    private boolean spOnlyInMatch;
    private boolean spPassThroughOutsideMatch;
    /**
     * When true, isStrikePracticeMatch reports a free-for-all fight as not being in a match.
     */
    private boolean spDisabledInFfa;
    private boolean spChatModesEnabled;
    /**
     * Always "arena" or "global" after reload; it is the mode a player gets before choosing one.
     */
    private String spDefaultMode;
    /**
     * When true, onChat routes a player in a match by chat mode instead of by the global symbol.
     */
    private boolean spAffectSending;
    /**
     * When true, sendGlobal skips recipients who are in a match and have arena mode selected.
     */
    private boolean spHideGlobalForArenaMode;
    private String spArenaPrefix;
    /**
     * Arena line template; %arena_prefix% and %name% are filled first, then placeholders, then
     * %message%.
     */
    private String spArenaFormat;
    private String msgArenaNotInMatch;

    // Формат
    private boolean useVaultPrefix;
    private boolean useVaultSuffix;
    private String defaultPrefix;
    private String defaultSuffix;
    /**
     * Empty means the name takes no colour of its own; getPlayerNameWithPrefix then uses "&f"
     * unless a Vault prefix is in play.
     */
    private String nameColor;
    private String messageColor;

    private String localPrefix;
    private String globalPrefix;
    /**
     * Templates for local and global lines, sharing the tokens %chat_prefix%, %name% and
     * %message%.
     */
    private String localFormat;
    private String globalFormat;

    // Кольори/формат повідомлень гравців
    private boolean allowMessageColors;
    private boolean allowHexColors;
    /**
     * When true, basic and hex codes each need the matching permission below; a null or blank
     * permission means everyone has it.
     */
    private boolean colorsRequirePermissions;
    private String colorsBasicPermission;
    private String colorsHexPermission;
    /**
     * When true, an unpermitted colour code blocks the whole message instead of being stripped.
     */
    private boolean colorsBlockMessageIfNoPermission;
    private String msgColorsNoPermission;

    // Стримотести
    private boolean streamotesFilterEnabled;
    private String streamotesBypassPermission;
    /**
     * When true, a match blocks the message; otherwise the matches are cut out and the rest is
     * sent.
     */
    private boolean streamotesBlockMessage;
    private String msgStreamotesBlocked;
    /**
     * Compiled on each reload; a regex that fails to compile is logged and left out.
     */
    private List<Pattern> streamotesPatterns = new ArrayList<>();

    // Консоль
    private boolean consoleSendLocal;
    /**
     * Flags and suffixes for console copies of local and global chat; arena and channel copies are
     * always logged whatever these say.
     */
    private boolean consoleSendGlobal;
    private String consoleLocalSuffix;
    private String consoleGlobalSuffix;

    // Повідомлення
    private String msgNoPermissionGlobal;
    private String msgLocalNoNearby;
    private String msgMutedByEssentials;

    // Antispam
    private boolean antispamEnabled;
    private long antispamMinIntervalMs;
    private String antispamBypassPermission;
    private String msgAntispamTooFast;
    /**
     * Time of each player's last accepted message, in milliseconds; refused attempts do not update
     * it.
     */
    private final Map<UUID, Long> lastMessageTime = new HashMap<>();

    // PlaceholderAPI
    private boolean usePlaceholderApi;
    /**
     * True only when use_placeholderapi is set and a plugin named PlaceholderAPI was loaded at the
     * last reload.
     */
    private boolean placeholderAvailable;

    // Mentions
    private boolean mentionsEnabled;
    private boolean mentionsRequireAt;
    private String mentionsColor;
    /**
     * Null when the configured name is not a Sound constant; playMentionSound then plays nothing.
     */
    private Sound mentionSound;
    private float mentionVolume;
    private float mentionPitch;

    // SpyChat
    private boolean spyEnablePrivate;
    private boolean spyEnableLocal;
    private boolean spyEnableGlobal;
    private boolean spyEnableChannels;
    private String spyPrivateFormat;
    private String spyLocalFormat;
    private String spyGlobalFormat;
    private String spyChannelFormat;
    /**
     * UUIDs of players who turned spying on with toggleSpy, kept only in memory.
     */
    private final Set<UUID> spyPlayers = new HashSet<>();

    // Канали
    private ChannelSettings townChannel;
    /**
     * Two fixed channels; getChannel maps only the ids "town" and "staff" to them.
     */
    private ChannelSettings staffChannel;

    // PlayerPassport integration
    private boolean ppEnabled;
    private boolean ppRequireCityForTown;
    private String ppCityPlaceholder;
    private String ppCityKeyPlaceholder;
    private String ppCityDisplayPlaceholder;
    private boolean ppTownOnlySameCity;
    /**
     * When true, holders of ppTownStaffListenPermission hear every town message, with no city or
     * listen check.
     */
    private boolean ppTownAllowStaffListenAll;
    private String ppTownStaffListenPermission;
    private String msgNoCityForTown;

    /**
     * Matches "&#" plus six hex digits, such as "&#FF8800"; group 1 captures the digits.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Matches "&" followed by 0-9, a-f, k-o or r, in either case, such as "&a" or "&L".
     */
    private static final Pattern BASIC_COLOR_PATTERN = Pattern.compile("(?i)&[0-9A-FK-OR]");
    /**
     * Same code set written with the section sign, which players may paste directly.
     */
    private static final Pattern SECTION_COLOR_PATTERN = Pattern.compile("(?i)§[0-9A-FK-OR]");

    /**
     * Loads the settings at once, so every field is filled before the listener gets its first
     * event.
     */
    public ChatListener(ExclamationChatPlugin plugin) {
        this.plugin = plugin;
        this.vaultChat = plugin.getChat();
        reloadSettings();
    }

    /**
     * Reads every setting with a default, so a missing key never leaves a field unset; the
     * plugin's messages source provides the player-facing texts. Only the area list and the
     * pattern list are rebuilt; the spy set and antispam map carry over.
     */
    public void reloadSettings() {
        FileConfiguration cfg = plugin.getConfig();

        this.enableLocal = cfg.getBoolean("chat.enable_local", true);
        this.enableGlobal = cfg.getBoolean("chat.enable_global", true);
        this.globalSymbol = cfg.getString("chat.global_symbol", "!");
        this.requireGlobalPermission = cfg.getBoolean("chat.require_global_permission", false);
        this.globalPermission = cfg.getString("chat.global_permission", "exclamationchat.global");
        this.localRadius = cfg.getDouble("chat.local_radius", 100.0D);

        // Lowercased so the exact string compares in isWorldEnabled are not case-sensitive to the
        // config.
        this.worldsMode = cfg.getString("worlds.mode", "all").toLowerCase(Locale.ROOT);
        List<String> wl = cfg.getStringList("worlds.list");
        this.worldsList = new HashSet<>();
        for (String w : wl) this.worldsList.add(w.toLowerCase(Locale.ROOT));

        // Areas
        this.areasEnabled = cfg.getBoolean("areas.enabled", false);
        this.areasMode = cfg.getString("areas.mode", "whitelist").toLowerCase(Locale.ROOT);
        this.areasOutsideAction = cfg.getString("areas.outside_action", "pass_through").toLowerCase(Locale.ROOT);
        this.areasBypassPermission = cfg.getString("areas.bypass_permission", "exclamationchat.bypass.areas");
        this.areasApplyNormalChat = cfg.getBoolean("areas.apply.normal_chat", true);
        this.areasApplyChannels = cfg.getBoolean("areas.apply.channels", true);
        this.msgAreaNotAllowed = plugin.getMessage(
                "area_not_allowed",
                "&cЦей чат тут недоступний."
        );
        // Runs after the other area flags so the log line reports the boxes of this reload.
        loadAreaBoxes(cfg);

        // StrikePractice
        this.strikePracticeEnabled = cfg.getBoolean("strikepractice.enabled", false);
        this.spOnlyInMatch = cfg.getBoolean("strikepractice.only_in_match", true);
        this.spPassThroughOutsideMatch = cfg.getBoolean("strikepractice.pass_through_outside_match", true);
        this.spDisabledInFfa = cfg.getBoolean("strikepractice.disabled_in_ffa", true);
        this.spChatModesEnabled = cfg.getBoolean("strikepractice.chat_modes.enabled", true);
        this.spDefaultMode = cfg.getString("strikepractice.chat_modes.default_mode", "arena").toLowerCase(Locale.ROOT);
        // Any other value falls back to arena; for example "team" becomes "arena".
        if (!this.spDefaultMode.equals("arena") && !this.spDefaultMode.equals("global")) this.spDefaultMode = "arena";
        this.spAffectSending = cfg.getBoolean("strikepractice.chat_modes.affect_sending", true);
        this.spHideGlobalForArenaMode = cfg.getBoolean("strikepractice.chat_modes.hide_global_for_arena_mode", true);
        this.spArenaPrefix = cfg.getString("strikepractice.arena_prefix", "&d[Arena]");
        this.spArenaFormat = cfg.getString("strikepractice.arena_format", "%arena_prefix% %name%: %message%");
        this.msgArenaNotInMatch = plugin.getMessage(
                "arena_chat_not_in_match",
                "&cВи зараз не в арені StrikePractice."
        );

        // Формат
        this.useVaultPrefix = cfg.getBoolean("format.use_vault_prefix", true);
        this.useVaultSuffix = cfg.getBoolean("format.use_vault_suffix", false);

        this.defaultPrefix = cfg.getString("format.default_prefix", "");
        this.defaultSuffix = cfg.getString("format.default_suffix", "");
        this.nameColor = cfg.getString("format.name_color", "");
        this.messageColor = cfg.getString("format.message_color", "&f");

        this.localFormat = cfg.getString("format.local_format", "%chat_prefix% %name%: %message%");
        this.globalFormat = cfg.getString("format.global_format", "%chat_prefix% %name%: %message%");

        this.localPrefix = plugin.getMessage("local_prefix", "&7[Л]");
        this.globalPrefix = plugin.getMessage("global_prefix", "&e[Г]");

        this.allowMessageColors = cfg.getBoolean("colors.allow_message_colors", true);
        this.allowHexColors = cfg.getBoolean("colors.allow_hex_colors", true);
        this.colorsRequirePermissions = cfg.getBoolean("colors.require_permissions", true);
        this.colorsBasicPermission = cfg.getString("colors.basic_permission", "exclamationchat.colors.basic");
        this.colorsHexPermission = cfg.getString("colors.hex_permission", "exclamationchat.colors.hex");
        this.colorsBlockMessageIfNoPermission = cfg.getBoolean("colors.block_message_if_no_permission", false);
        this.msgColorsNoPermission = plugin.getMessage(
                "colors_no_permission",
                "&cУ вас немає прав використовувати кольори в чаті."
        );

        this.streamotesFilterEnabled = cfg.getBoolean("filters.streamotes.enabled", true);
        this.streamotesBypassPermission = cfg.getString("filters.streamotes.bypass_permission", "exclamationchat.bypass.streamotes");
        this.streamotesBlockMessage = cfg.getBoolean("filters.streamotes.block_message", false);
        this.msgStreamotesBlocked = plugin.getMessage(
                "streamotes_blocked",
                "&cВи не можете використовувати емодзі або Streamotes-коди в чаті."
        );
        // A new list, so patterns from an earlier reload never stay behind.
        this.streamotesPatterns = new ArrayList<>();
        for (String regex : cfg.getStringList("filters.streamotes.patterns")) {
            // One bad regex is logged and skipped while the others still load.
            try { this.streamotesPatterns.add(Pattern.compile(regex)); }
            catch (Exception e) { plugin.getLogger().warning("Невірний regex у filters.streamotes.patterns: " + regex); }
        }

        this.consoleSendLocal = cfg.getBoolean("console.send_local", true);
        this.consoleSendGlobal = cfg.getBoolean("console.send_global", true);
        this.consoleLocalSuffix = cfg.getString("console.local_suffix", "&8 (локальний)");
        this.consoleGlobalSuffix = cfg.getString("console.global_suffix", "&8 (глобальний)");

        this.msgNoPermissionGlobal = plugin.getMessage(
                "no_permission_global",
                "&cУ вас немає прав писати в глобальний чат."
        );
        this.msgLocalNoNearby = plugin.getMessage(
                "local_no_nearby",
                "&7Поруч нікого немає, ніхто не почув ваше повідомлення."
        );
        this.msgMutedByEssentials = plugin.getMessage(
                "muted_by_essentials",
                "&cВи зам’ючені й не можете писати в чат."
        );

        this.antispamEnabled = cfg.getBoolean("antispam.enabled", true);
        this.antispamMinIntervalMs = cfg.getLong("antispam.min_interval_ms", 800L);
        this.antispamBypassPermission = cfg.getString("antispam.bypass_permission", "exclamationchat.bypass.antispam");
        this.msgAntispamTooFast = plugin.getMessage(
                "antispam_too_fast",
                "&cВи пишете занадто швидко, зачекайте трохи."
        );

        this.usePlaceholderApi = cfg.getBoolean("format.use_placeholderapi", true);
        // The plugin lookup happens only here, so PlaceholderAPI being loaded later is not noticed
        // until the next reload.
        this.placeholderAvailable = usePlaceholderApi && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (placeholderAvailable) plugin.getLogger().info("Підтримка PlaceholderAPI увімкнена.");
        else if (usePlaceholderApi) plugin.getLogger().warning("format.use_placeholderapi = true, але PlaceholderAPI не знайдено.");

        this.mentionsEnabled = cfg.getBoolean("mentions.enabled", true);
        this.mentionsRequireAt = cfg.getBoolean("mentions.require_at", false);
        this.mentionsColor = cfg.getString("mentions.color", "&d");

        String soundName = cfg.getString("mentions.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.mentionVolume = (float) cfg.getDouble("mentions.volume", 1.0D);
        this.mentionPitch = (float) cfg.getDouble("mentions.pitch", 1.5D);
        // Reset first, so an invalid name after a reload turns the sound off instead of keeping
        // the previous one.
        this.mentionSound = null;
        // Sound.valueOf needs the exact enum constant name; "entity_experience_orb_pickup" in
        // lowercase fails and is logged.
        try { this.mentionSound = Sound.valueOf(soundName); }
        catch (IllegalArgumentException e) { plugin.getLogger().warning("Невірна назва звуку в mentions.sound: " + soundName); }

        this.spyEnablePrivate = cfg.getBoolean("spy.enable_private", true);
        this.spyEnableLocal = cfg.getBoolean("spy.enable_local", true);
        this.spyEnableGlobal = cfg.getBoolean("spy.enable_global", false);
        this.spyEnableChannels = cfg.getBoolean("spy.enable_channels", true);

        this.spyPrivateFormat = cfg.getString("spy.private_format", "&8[SPY PM] &7%sender% -> %target%: %message%");
        this.spyLocalFormat = cfg.getString("spy.local_format", "&8[SPY L] &7%name%: %message%");
        this.spyGlobalFormat = cfg.getString("spy.global_format", "&8[SPY G] &7%name%: %message%");
        this.spyChannelFormat = cfg.getString("spy.channel_format", "&8[SPY %channel%] &7%name%: %message%");

        // Both channels use the same default format and differ in id, permissions and prefix.
        this.townChannel = loadChannelSettings(cfg, "town", "exclamationchat.town.send", "exclamationchat.town.listen", "&b[%city%]", "%channel_prefix% %name%: %message%");
        this.staffChannel = loadChannelSettings(cfg, "staff", "exclamationchat.staff.send", "exclamationchat.staff.listen", "&c[STAFF]", "%channel_prefix% %name%: %message%");

        // PlayerPassport
        this.ppEnabled = cfg.getBoolean("integration.playerpassport.enabled", true);
        this.ppRequireCityForTown = cfg.getBoolean("integration.playerpassport.require_city_for_town", true);
        this.ppCityPlaceholder = cfg.getString("integration.playerpassport.city_placeholder", "%playerpassport_city%");
        this.ppCityKeyPlaceholder = cfg.getString("integration.playerpassport.city_key_placeholder", "%playerpassport_city_key%");
        this.ppCityDisplayPlaceholder = cfg.getString("integration.playerpassport.city_display_placeholder", "%playerpassport_city%");
        this.ppTownOnlySameCity = cfg.getBoolean("integration.playerpassport.town_only_same_city", true);
        this.ppTownAllowStaffListenAll = cfg.getBoolean("integration.playerpassport.town_allow_staff_listen_all", false);
        this.ppTownStaffListenPermission = cfg.getString("integration.playerpassport.town_staff_listen_permission", "exclamationchat.town.listen.all");
        this.msgNoCityForTown = plugin.getMessage(
                "playerpassport_no_city_town",
                "&cВи не можете писати в міський чат, бо у вашому паспорті не вказано місто."
        );
    }

    /**
     * Reads channels.<id>.enabled, permission_send, permission_listen, prefix and format; a
     * channel is enabled unless the key says false.
     */
    private ChannelSettings loadChannelSettings(FileConfiguration cfg, String id, String defSendPerm, String defListenPerm, String defPrefix, String defFormat) {
        ChannelSettings cs = new ChannelSettings();
        cs.id = id;
        cs.enabled = cfg.getBoolean("channels." + id + ".enabled", true);
        cs.permissionSend = cfg.getString("channels." + id + ".permission_send", defSendPerm);
        cs.permissionListen = cfg.getString("channels." + id + ".permission_listen", defListenPerm);
        cs.prefix = cfg.getString("channels." + id + ".prefix", defPrefix);
        cs.format = cfg.getString("channels." + id + ".format", defFormat);
        return cs;
    }

    /**
     * Runs at HIGHEST priority and skips events already cancelled. Each early return that leaves
     * the event uncancelled hands the message back to the server's normal broadcast. Every path
     * that delivers through this class cancels the event first, so the player's text never shows
     * twice.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String msg = event.getMessage();
        World world = player.getWorld();

        // The mute check comes before the world and area checks, so a muted player is blocked
        // everywhere, even in worlds this listener otherwise ignores.
        if (isPlayerMutedByExternalPlugin(player)) {
            event.setCancelled(true);
            player.sendMessage(msgMutedByEssentials);
            return;
        }

        // In a world outside the configured set, the message goes to normal chat unchanged.
        if (!isWorldEnabled(world)) return;
        // Outside an allowed area the message is either blocked with a notice or passed through,
        // depending on areasOutsideAction.
        if (areasEnabled && areasApplyNormalChat && !isAreaAllowed(player)) {
            if ("block".equalsIgnoreCase(areasOutsideAction)) {
                event.setCancelled(true);
                player.sendMessage(msgAreaNotAllowed);
            }
            return;
        }

        // Plugin presence is checked before the match lookup, so no reflection runs when the
        // feature is off or the plugin is missing.
        boolean spAvailable = strikePracticeEnabled && isStrikePracticeAvailable();
        boolean inStrikePracticeMatch = spAvailable && isStrikePracticeMatch(player);

        // This pass-through returns before antispam, so those messages are never counted toward
        // anyone's interval.
        if (spAvailable && spOnlyInMatch && spPassThroughOutsideMatch && !inStrikePracticeMatch) {
            return;
        }

        // Antispam runs before parsing, so even an empty "!" counts as an attempt and updates the
        // timestamp.
        if (checkAndNotifyAntispam(player)) {
            event.setCancelled(true);
            return;
        }

        // Only a message that starts with globalSymbol is global; the check is case-sensitive.
        boolean isGlobal = globalSymbol != null && !globalSymbol.isEmpty() && msg.startsWith(globalSymbol);

        // With "!", the text "!  hello " becomes "hello", and a bare "!" becomes empty and is
        // cancelled without a notice.
        String rawMessage = isGlobal ? msg.substring(globalSymbol.length()).trim() : msg.trim();
        if (rawMessage.isEmpty()) {
            event.setCancelled(true);
            return;
        }

        // Null means a filter blocked the message and already told the player; empty means nothing
        // was left after cleaning.
        rawMessage = sanitizeAndFilterPlayerMessage(player, rawMessage);
        if (rawMessage == null || rawMessage.trim().isEmpty()) {
            event.setCancelled(true);
            return;
        }

        // In a match with modes active, the chosen mode wins over the global symbol, and the event
        // is cancelled before any branch, so even a refused global message is not echoed by normal
        // chat.
        if (spAvailable && spChatModesEnabled && spAffectSending && inStrikePracticeMatch) {
            event.setCancelled(true);
            String mode = getPlayerChatMode(player);

            // Global mode sends server-wide; when global chat is off it falls back to arena chat
            // instead of failing.
            if ("global".equalsIgnoreCase(mode)) {
                if (!enableGlobal) {
                    sendArenaChat(player, rawMessage);
                    return;
                }

                if (requireGlobalPermission && !player.hasPermission(globalPermission)) {
                    player.sendMessage(msgNoPermissionGlobal);
                    return;
                }

                sendGlobal(player, rawMessage);
                return;
            }

            // Any mode other than "global" goes to the match's players.
            sendArenaChat(player, rawMessage);
            return;
        }

        // Global chat is off, so a message marked global is sent as local, with the symbol already
        // removed.
        if (isGlobal && !enableGlobal) {
            isGlobal = false;
        }

        // With local chat off, a non-global message returns uncancelled, so normal chat shows the
        // original text.
        if (!isGlobal && !enableLocal) return;

        // Denied global messages are cancelled and answered, not downgraded to local.
        if (isGlobal && requireGlobalPermission && !player.hasPermission(globalPermission)) {
            event.setCancelled(true);
            player.sendMessage(msgNoPermissionGlobal);
            return;
        }

        event.setCancelled(true);
        if (isGlobal) sendGlobal(player, rawMessage);
        else sendLocal(player, rawMessage);
    }

    /**
     * Нормалізація повідомлення гравця:
     *  - фільтрація Streamotes
     *  - вирізання кольорів, якщо немає дозволів
     * Повертає null, якщо повідомлення заблоковано.
     */
    public String sanitizeAndFilterPlayerMessage(Player player, String rawMessage) {
        // A null message returns "" rather than null, and onChat and sendChannelMessage treat
        // empty text as blocked too. Streamotes filtering runs before colour handling, and each
        // returns null to mean blocked after telling the player why.
        if (rawMessage == null) return "";

        String message = filterStreamotes(player, rawMessage);
        if (message == null) return null;

        message = sanitizeColorCodesByPermissions(player, message);
        if (message == null) return null;

        return message.trim();
    }

    /**
     * A first pass checks whether any pattern matches, so an unmatched message comes back
     * unchanged. Only when one matches does it block or remove. For example, with the pattern
     * ":\w+:", "hi :wave: there" becomes "hi  there" and then "hi there".
     */
    private String filterStreamotes(Player player, String message) {
        if (!streamotesFilterEnabled) return message;

        // A null or blank bypass permission means no one bypasses the filter.
        if (streamotesBypassPermission != null && !streamotesBypassPermission.isBlank()
                && player.hasPermission(streamotesBypassPermission)) {
            return message;
        }

        boolean found = false;
        for (Pattern pattern : streamotesPatterns) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                found = true;
                break;
            }
        }

        if (!found) return message;

        if (streamotesBlockMessage) {
            player.sendMessage(msgStreamotesBlocked);
            return null;
        }

        String cleaned = message;
        // Every pattern is applied in order to the already-cleaned text, so a later pattern sees
        // the output of an earlier one.
        for (Pattern pattern : streamotesPatterns) {
            cleaned = pattern.matcher(cleaned).replaceAll("");
        }
        // Joins the gaps left by removed matches; any run of two or more whitespace characters
        // becomes one space.
        cleaned = cleaned.replaceAll("\\s{2,}", " ").trim();
        return cleaned;
    }

    /**
     * Finds which kinds of code the text holds before deciding. Hex codes are dropped whenever hex
     * is off, with no permission check. Then each remaining kind the player lacks permission for
     * is either stripped or blocks the whole message.
     */
    private String sanitizeColorCodesByPermissions(Player player, String message) {
        if (!allowMessageColors) {
            return stripAllColorCodes(message);
        }

        String result = message;
        // Basic codes count whether written with "&" or the section sign.
        boolean hasBasic = BASIC_COLOR_PATTERN.matcher(result).find() || SECTION_COLOR_PATTERN.matcher(result).find();
        boolean hasHex = HEX_PATTERN.matcher(result).find();

        // hasHex is reset after stripping, so hex text that was already removed cannot trigger a
        // permission denial below.
        if (!allowHexColors && hasHex) {
            result = stripHexColorCodes(result);
            hasHex = false;
        }

        if (!colorsRequirePermissions) {
            return result;
        }

        // A null or blank permission counts as granted for that kind.
        boolean canBasic = colorsBasicPermission == null
                || colorsBasicPermission.isBlank()
                || player.hasPermission(colorsBasicPermission);
        boolean canHex = colorsHexPermission == null
                || colorsHexPermission.isBlank()
                || player.hasPermission(colorsHexPermission);

        boolean basicDenied = hasBasic && !canBasic;
        boolean hexDenied = hasHex && !canHex;

        // The message is blocked only when a code actually present is denied; a player with no
        // codes in the text is never blocked here.
        if ((basicDenied || hexDenied) && colorsBlockMessageIfNoPermission) {
            player.sendMessage(msgColorsNoPermission);
            return null;
        }

        // Only the denied kind is stripped; for example, a player with basic but not hex
        // permission keeps "&a" and loses "&#FF0000".
        if (basicDenied) {
            result = stripBasicColorCodes(result);
        }

        if (hexDenied) {
            result = stripHexColorCodes(result);
        }

        return result;
    }

    /**
     * Removes both hex and basic codes, used when message colours are off.
     */
    private String stripAllColorCodes(String text) {
        String result = stripHexColorCodes(text);
        result = stripBasicColorCodes(result);
        return result;
    }

    /**
     * For example, "&#FF8800hi" becomes "hi"; a null input becomes "".
     */
    private String stripHexColorCodes(String text) {
        if (text == null) return "";
        return HEX_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * Removes both the "&" and the section-sign forms; for example, "&lHi§a!" becomes "Hi!".
     */
    private String stripBasicColorCodes(String text) {
        if (text == null) return "";
        String result = BASIC_COLOR_PATTERN.matcher(text).replaceAll("");
        result = SECTION_COLOR_PATTERN.matcher(result).replaceAll("");
        return result;
    }

    /**
     * Shared mute check for onChat and sendChannelMessage.
     */
    public boolean isPlayerMutedByExternalPlugin(Player player) {
        return isMutedByEssentials(player);
    }

    /**
     * Returns the mute notice as loaded at the last reload.
     */
    public String getMutedMessage() {
        return msgMutedByEssentials;
    }

    /**
     * Asks the plugin registered as Essentials for getUser(Player), then isMuted(), both by
     * reflection. A missing plugin, a null user, a non-Boolean result or any exception all count
     * as not muted.
     */
    private boolean isMutedByEssentials(Player player) {
        Plugin essPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
        if (essPlugin == null) return false;

        try {
            Method getUser = essPlugin.getClass().getMethod("getUser", Player.class);
            Object user = getUser.invoke(essPlugin, player);
            if (user == null) return false;

            Method isMuted = user.getClass().getMethod("isMuted");
            Object result = isMuted.invoke(user);

            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Applies worldsMode to the world name in lowercase; any unrecognized mode acts like "all".
     */
    private boolean isWorldEnabled(World world) {
        String name = world.getName().toLowerCase(Locale.ROOT);

        switch (worldsMode) {
            case "whitelist":
                return worldsList.contains(name);

            case "blacklist":
                return !worldsList.contains(name);

            case "all":
            default:
                return true;
        }
    }

    /**
     * Builds a separate line per online player because mention highlighting differs per recipient.
     * Placeholders are resolved for the sender, and %message% is inserted only after that, so text
     * typed by the player is never expanded by PlaceholderAPI.
     */
    private void sendGlobal(Player sender, String rawMessage) {
        String chatPrefixColored = color(globalPrefix);
        String nameFormatted = getPlayerNameWithPrefix(sender);

        Set<UUID> recipients = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Hidden players are not added to recipients, so a spy among them can still receive
            // the spy copy.
            if (shouldHideGlobalForRecipient(p)) continue;

            // A one-element array serves as the out-flag applyMentionHighlightRaw sets when this
            // recipient was named.
            boolean[] mentioned = new boolean[1];
            String personalRaw = applyMentionHighlightRaw(rawMessage, p.getName(), mentioned);

            String msgColored = formatForPlayerMessage(personalRaw);

            String line = globalFormat
                    .replace("%chat_prefix%", chatPrefixColored)
                    .replace("%name%", nameFormatted);

            // The prefix and name are colourized before the template's own codes are translated by
            // color below.
            line = applyPlaceholders(sender, line).replace("%message%", msgColored);
            String finalMsg = color(line);

            p.sendMessage(finalMsg);
            recipients.add(p.getUniqueId());

            if (mentioned[0]) playMentionSound(p);
        }

        // The console copy uses the unhighlighted message and appends consoleGlobalSuffix after
        // the message.
        if (consoleSendGlobal) {
            String consoleMsg = formatForPlayerMessage(rawMessage);
            String line = globalFormat
                    .replace("%chat_prefix%", chatPrefixColored)
                    .replace("%name%", nameFormatted);

            line = applyPlaceholders(sender, line).replace("%message%", consoleMsg);
            Bukkit.getConsoleSender().sendMessage(color(line + consoleGlobalSuffix));
        }

        // Spies who already got the real line are excluded through the recipients set.
        spyOnGlobalChat(sender, rawMessage, recipients);
    }

    /**
     * Hides global lines from a recipient only when every match-mode flag is on, the plugin is
     * present, the recipient is in a counting match and their mode is "arena".
     */
    private boolean shouldHideGlobalForRecipient(Player recipient) {
        if (!strikePracticeEnabled || !spChatModesEnabled || !spHideGlobalForArenaMode) return false;
        if (!isStrikePracticeAvailable()) return false;
        if (!isStrikePracticeMatch(recipient)) return false;

        String mode = getPlayerChatMode(recipient);
        return "arena".equalsIgnoreCase(mode);
    }

    /**
     * Delivers to players in the sender's world within localRadius, which includes the sender at
     * distance zero. If no one else hears it, the sender gets a notice as well as their own line.
     */
    private void sendLocal(Player sender, String rawMessage) {
        String chatPrefixColored = color(localPrefix);
        String nameFormatted = getPlayerNameWithPrefix(sender);

        // Comparing squared distances avoids a square root; a radius of 100 means any
        // distanceSquared up to 10000 is in range.
        double radiusSquared = localRadius * localRadius;
        int othersCount = 0;
        Set<UUID> recipients = new HashSet<>();

        for (Player p : sender.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(sender.getLocation()) <= radiusSquared) {
                boolean[] mentioned = new boolean[1];
                String personalRaw = applyMentionHighlightRaw(rawMessage, p.getName(), mentioned);
                String msgColored = formatForPlayerMessage(personalRaw);

                String line = localFormat
                        .replace("%chat_prefix%", chatPrefixColored)
                        .replace("%name%", nameFormatted);

                line = applyPlaceholders(sender, line).replace("%message%", msgColored);
                String finalMsg = color(line);

                p.sendMessage(finalMsg);
                recipients.add(p.getUniqueId());

                // The sender is excluded from the count, so only hearing other players suppresses
                // the "nobody nearby" notice.
                if (!p.getUniqueId().equals(sender.getUniqueId())) othersCount++;
                if (mentioned[0]) playMentionSound(p);
            }
        }

        if (othersCount == 0) {
            sender.sendMessage(msgLocalNoNearby);
        }

        if (consoleSendLocal) {
            String consoleMsg = formatForPlayerMessage(rawMessage);
            String line = localFormat
                    .replace("%chat_prefix%", chatPrefixColored)
                    .replace("%name%", nameFormatted);

            line = applyPlaceholders(sender, line).replace("%message%", consoleMsg);
            Bukkit.getConsoleSender().sendMessage(color(line + consoleLocalSuffix));
        }

        spyOnLocalChat(sender, rawMessage, recipients);
    }

    /**
     * Looks up the sender's fight by reflection; without one the sender is told and nothing is
     * sent. If the fight lists no players, the sender alone receives the line so the message is
     * not lost.
     */
    private void sendArenaChat(Player sender, String rawMessage) {
        Object fight = getStrikePracticeFight(sender);
        if (fight == null) {
            sender.sendMessage(msgArenaNotInMatch);
            return;
        }

        Set<Player> fightPlayers = getPlayersFromFight(fight);
        if (fightPlayers.isEmpty()) fightPlayers.add(sender);

        String arenaPrefixColored = color(spArenaPrefix);
        String nameFormatted = getPlayerNameWithPrefix(sender);
        Set<UUID> recipients = new HashSet<>();

        for (Player p : fightPlayers) {
            // Entries that came from a fight list can be null or offline and are skipped.
            if (p == null || !p.isOnline()) continue;

            boolean[] mentioned = new boolean[1];
            String personalRaw = applyMentionHighlightRaw(rawMessage, p.getName(), mentioned);
            String msgColored = formatForPlayerMessage(personalRaw);

            String line = spArenaFormat
                    .replace("%arena_prefix%", arenaPrefixColored)
                    .replace("%name%", nameFormatted);

            line = applyPlaceholders(sender, line).replace("%message%", msgColored);
            String finalMsg = color(line);

            p.sendMessage(finalMsg);
            recipients.add(p.getUniqueId());

            if (mentioned[0]) playMentionSound(p);
        }

        // The arena console line uses a fixed "[ARENA]" layout and ignores the console send flags.
        Bukkit.getConsoleSender().sendMessage(color("[ARENA] " + nameFormatted + ": " + formatForPlayerMessage(rawMessage)));
        // Arena spying follows spyEnableChannels, since arena chat has no spy flag of its own.
        spyOnArenaChat(sender, rawMessage, recipients);
    }

    /**
     * Entry point for sending to a named channel. It checks mute, channel state, area and cleaning
     * in that order, then the town city rules. Unlike onChat it applies no antispam and has no
     * event to cancel.
     */
    public void sendChannelMessage(Player sender, String channelId, String rawMessage) {
        if (isPlayerMutedByExternalPlugin(sender)) {
            sender.sendMessage(msgMutedByEssentials);
            return;
        }

        ChannelSettings ch = getChannel(channelId);
        // Unknown ids give null from getChannel and get the same "disabled" reply as a channel
        // switched off.
        if (ch == null || !ch.enabled) {
            sender.sendMessage(color("&cКанал &e" + channelId + " &cвимкнено."));
            return;
        }

        // Channels always refuse outside allowed areas; areasOutsideAction does not apply here.
        if (areasEnabled && areasApplyChannels && !isAreaAllowed(sender)) {
            sender.sendMessage(msgAreaNotAllowed);
            return;
        }

        rawMessage = sanitizeAndFilterPlayerMessage(sender, rawMessage);
        // A blocked or emptied message returns silently here, because the filter that blocked it
        // already told the sender.
        if (rawMessage == null || rawMessage.trim().isEmpty()) return;

        /* PlayerPassport town logic */
        boolean isTown = "town".equalsIgnoreCase(channelId);
        // Kept empty unless the town logic below runs, so the %city% tokens only change in town
        // lines.
        String senderCityKey = "";
        String senderCityDisplay = "";

        if (isTown && ppEnabled) {
            senderCityKey = getPassportCityKey(sender);
            senderCityDisplay = getPassportCityDisplay(sender);

            // The sender is refused only when both the key and the display text are empty; either
            // one is enough to send.
            if (ppRequireCityForTown && isCityEmpty(senderCityKey) && isCityEmpty(senderCityDisplay)) {
                sender.sendMessage(msgNoCityForTown);
                return;
            }

            // Without display text the key is shown, so %city% may show the lowercased key, such
            // as "kyiv".
            if (isCityEmpty(senderCityDisplay)) senderCityDisplay = senderCityKey;
        }

        String nameFormatted = getPlayerNameWithPrefix(sender);
        String channelPrefixColored = color(ch.prefix);
        Set<UUID> recipients = new HashSet<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Staff with the listen-all permission skip both the listen permission and the
            // same-city filter for town messages.
            boolean staffListenAll = isTown && ppEnabled && ppTownAllowStaffListenAll
                    && ppTownStaffListenPermission != null && !ppTownStaffListenPermission.isBlank()
                    && p.hasPermission(ppTownStaffListenPermission);

            boolean hasListen = ch.permissionListen == null || ch.permissionListen.isBlank() || p.hasPermission(ch.permissionListen);
            // The sender always receives their own line, even without the listen permission.
            if (!p.getUniqueId().equals(sender.getUniqueId()) && !hasListen && !staffListenAll) continue;

            // only same city for regular players
            if (isTown && ppEnabled && ppTownOnlySameCity && !staffListenAll) {
                String pCityKey = getPassportCityKey(p);
                String pCityDisplay = "";

                // Display text is fetched only when the recipient has no key, since it is used
                // only in that case.
                if (isCityEmpty(pCityKey)) pCityDisplay = getPassportCityDisplay(p);

                boolean same;
                // Keys are compared when both sides have one; otherwise the trimmed display texts
                // are compared. An empty sender display never matches anyone. For example, a
                // sender with display "Kyiv" matches a keyless recipient whose display is "kyiv".
                if (!isCityEmpty(senderCityKey) && !isCityEmpty(pCityKey)) {
                    same = senderCityKey.equalsIgnoreCase(pCityKey);
                } else {
                    String sd = senderCityDisplay == null ? "" : senderCityDisplay.trim();
                    String pd = pCityDisplay == null ? "" : pCityDisplay.trim();
                    same = !sd.isEmpty() && sd.equalsIgnoreCase(pd);
                }

                if (!same) continue;
            }

            boolean[] mentioned = new boolean[1];
            String personalRaw = applyMentionHighlightRaw(rawMessage, p.getName(), mentioned);
            String msgColored = formatForPlayerMessage(personalRaw);

            String line = ch.format
                    .replace("%channel_prefix%", channelPrefixColored)
                    .replace("%name%", nameFormatted);

            // City tokens are replaced before placeholders, so any % text inside a city value is
            // then passed to PlaceholderAPI.
            if (isTown && ppEnabled) {
                line = line
                        .replace("%city%", senderCityDisplay == null ? "" : senderCityDisplay)
                        .replace("%city_key%", senderCityKey == null ? "" : senderCityKey);
            }

            line = applyPlaceholders(sender, line).replace("%message%", msgColored);
            String finalMsg = color(line);

            p.sendMessage(finalMsg);
            recipients.add(p.getUniqueId());

            if (mentioned[0]) playMentionSound(p);
        }

        // Console
        {
            // The console always gets a copy of channel messages, tagged with the channel id in
            // uppercase.
            String consoleMsg = formatForPlayerMessage(rawMessage);
            String line = ch.format
                    .replace("%channel_prefix%", channelPrefixColored)
                    .replace("%name%", nameFormatted);

            if (isTown && ppEnabled) {
                line = line
                        .replace("%city%", senderCityDisplay == null ? "" : senderCityDisplay)
                        .replace("%city_key%", senderCityKey == null ? "" : senderCityKey);
            }

            line = applyPlaceholders(sender, line).replace("%message%", consoleMsg);
            Bukkit.getConsoleSender().sendMessage(color("[CHAN " + ch.id.toUpperCase() + "] " + line));
        }

        spyOnChannelMessage(sender, ch, rawMessage, recipients);
    }

    /**
     * Only "town" and "staff", in any case, map to a channel; any other id gives null.
     */
    private ChannelSettings getChannel(String id) {
        if ("town".equalsIgnoreCase(id)) return townChannel;
        if ("staff".equalsIgnoreCase(id)) return staffChannel;
        return null;
    }

    /**
     * Returns true when the message must be refused, after telling the player. The timestamp
     * updates only on accepted messages, so repeated fast attempts do not extend the wait. For
     * example, with 800 ms and a last accepted time of 1000, a message at 1500 is refused and one
     * at 1800 is accepted, since 800 is not below 800.
     */
    public boolean checkAndNotifyAntispam(Player player) {
        if (!antispamEnabled) return false;

        if (antispamBypassPermission != null
                && !antispamBypassPermission.isEmpty()
                && player.hasPermission(antispamBypassPermission)) {
            return false;
        }

        long now = System.currentTimeMillis();
        Long last = lastMessageTime.get(player.getUniqueId());

        if (last != null && now - last < antispamMinIntervalMs) {
            player.sendMessage(msgAntispamTooFast);
            return true;
        }

        lastMessageTime.put(player.getUniqueId(), now);
        return false;
    }

    /**
     * Flips the player's spy state and returns the new state: true means now spying.
     */
    public boolean toggleSpy(Player player) {
        UUID id = player.getUniqueId();
        if (spyPlayers.contains(id)) {
            spyPlayers.remove(id);
            return false;
        } else {
            spyPlayers.add(id);
            return true;
        }
    }

    /**
     * Called with text the caller has already coloured; only coloredMessage goes into the spy
     * format. The two people in the conversation are skipped even if they are spies.
     */
    public void spyOnPrivateMessage(Player from, Player target, String rawMessage, String coloredMessage) {
        if (!spyEnablePrivate || spyPlayers.isEmpty()) return;

        for (Player spy : Bukkit.getOnlinePlayers()) {
            if (!spyPlayers.contains(spy.getUniqueId())) continue;
            if (spy.equals(from) || spy.equals(target)) continue;

            String base = spyPrivateFormat
                    .replace("%sender%", from.getName())
                    .replace("%target%", target.getName())
                    .replace("%message%", coloredMessage);

            spy.sendMessage(color(base));
        }
    }

    /**
     * Spies anywhere on the server get local lines they were not in range to hear; those who
     * already received the real line are skipped.
     */
    private void spyOnLocalChat(Player sender, String rawMessage, Set<UUID> recipients) {
        if (!spyEnableLocal || spyPlayers.isEmpty()) return;

        String msgColored = formatForPlayerMessage(rawMessage);
        String baseName = getPlayerNameWithPrefix(sender);

        for (Player spy : Bukkit.getOnlinePlayers()) {
            UUID id = spy.getUniqueId();
            if (!spyPlayers.contains(id)) continue;
            if (recipients.contains(id)) continue;

            String base = spyLocalFormat.replace("%name%", baseName).replace("%message%", msgColored);
            spy.sendMessage(color(base));
        }
    }

    /**
     * Global spying is off by default; when on, it mainly reaches spies who were hidden from
     * global chat by arena mode.
     */
    private void spyOnGlobalChat(Player sender, String rawMessage, Set<UUID> recipients) {
        if (!spyEnableGlobal || spyPlayers.isEmpty()) return;

        String msgColored = formatForPlayerMessage(rawMessage);
        String baseName = getPlayerNameWithPrefix(sender);

        for (Player spy : Bukkit.getOnlinePlayers()) {
            UUID id = spy.getUniqueId();
            if (!spyPlayers.contains(id)) continue;
            if (recipients.contains(id)) continue;

            String base = spyGlobalFormat.replace("%name%", baseName).replace("%message%", msgColored);
            spy.sendMessage(color(base));
        }
    }

    /**
     * The %channel% token gets the channel id in uppercase, such as "STAFF".
     */
    private void spyOnChannelMessage(Player sender, ChannelSettings ch, String rawMessage, Set<UUID> recipients) {
        if (!spyEnableChannels || spyPlayers.isEmpty()) return;

        String msgColored = formatForPlayerMessage(rawMessage);
        String baseName = getPlayerNameWithPrefix(sender);

        for (Player spy : Bukkit.getOnlinePlayers()) {
            UUID id = spy.getUniqueId();
            if (!spyPlayers.contains(id)) continue;
            if (recipients.contains(id)) continue;

            String base = spyChannelFormat
                    .replace("%channel%", ch.id.toUpperCase(Locale.ROOT))
                    .replace("%name%", baseName)
                    .replace("%message%", msgColored);

            spy.sendMessage(color(base));
        }
    }

    /**
     * Reuses the channel spy format and flag, with "ARENA" as the channel name.
     */
    private void spyOnArenaChat(Player sender, String rawMessage, Set<UUID> recipients) {
        if (!spyEnableChannels || spyPlayers.isEmpty()) return;

        String msgColored = formatForPlayerMessage(rawMessage);
        String baseName = getPlayerNameWithPrefix(sender);

        for (Player spy : Bukkit.getOnlinePlayers()) {
            UUID id = spy.getUniqueId();
            if (!spyPlayers.contains(id)) continue;
            if (recipients.contains(id)) continue;

            String base = spyChannelFormat
                    .replace("%channel%", "ARENA")
                    .replace("%name%", baseName)
                    .replace("%message%", msgColored);

            spy.sendMessage(color(base));
        }
    }

    /**
     * Prepends the configured message colour before the translated text, so it holds until a code
     * in the text overrides it; for example, "&f" and "hi" give white "hi".
     */
    public String formatForPlayerMessage(String text) {
        String msgColored = formatMessageText(text);
        if (messageColor != null && !messageColor.isEmpty()) {
            msgColored = color(messageColor) + msgColored;
        }
        return msgColored;
    }

    /**
     * Three cases: colours off strips every code, hex on translates both kinds, hex off strips hex
     * and translates only "&" codes.
     */
    private String formatMessageText(String text) {
        if (!allowMessageColors) return stripAllColorCodes(text);

        if (allowHexColors) return color(text);

        String noHex = stripHexColorCodes(text);
        return ChatColor.translateAlternateColorCodes('&', noHex);
    }

    /**
     * Joins prefix, coloured name and suffix. A Vault value that is empty or null falls back to
     * the configured default. For example, a Vault prefix "&c[Admin] " with an empty name colour
     * leaves the name red.
     */
    private String getPlayerNameWithPrefix(Player player) {
        String prefix = "";
        String suffix = "";

        boolean hasVault = (vaultChat != null);
        boolean hasVaultPrefix = hasVault && useVaultPrefix;
        boolean hasVaultSuffix = hasVault && useVaultSuffix;

        if (hasVaultPrefix) prefix = vaultChat.getPlayerPrefix(player);
        if (hasVaultSuffix) suffix = vaultChat.getPlayerSuffix(player);

        if (prefix == null || prefix.isEmpty()) prefix = defaultPrefix;
        if (suffix == null || suffix.isEmpty()) suffix = defaultSuffix;

        prefix = color(prefix);
        suffix = color(suffix);

        String effectiveNameColor = nameColor;
        // White is forced only when no Vault prefix is used, so a Vault prefix's last colour can
        // carry over to the name.
        if ((effectiveNameColor == null || effectiveNameColor.isEmpty()) && !hasVaultPrefix) {
            effectiveNameColor = "&f";
        }

        String namePart;
        if (effectiveNameColor != null && !effectiveNameColor.isEmpty()) {
            namePart = color(effectiveNameColor) + player.getName();
        } else {
            namePart = player.getName();
        }

        return prefix + namePart + suffix;
    }

    /**
     * Returns the text unchanged when PlaceholderAPI is not in use or throws; errors are logged,
     * not raised.
     */
    private String applyPlaceholders(Player player, String text) {
        if (!placeholderAvailable) return text;
        if (text == null) return null;

        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable t) {
            plugin.getLogger().warning("Помилка PlaceholderAPI: " + t.getMessage());
            return text;
        }
    }

    /**
     * Wraps every case-insensitive occurrence of the recipient's name in mentionsColor and a reset
     * code, and reports through mentionedOut whether any was found. The pattern is compiled per
     * call because the name differs for each recipient. For example, with "&d", "hey steve!" for
     * Steve becomes "hey &dsteve&r!".
     */
    private String applyMentionHighlightRaw(String rawMessage, String playerName, boolean[] mentionedOut) {
        if (!mentionsEnabled || rawMessage == null || rawMessage.isEmpty()) {
            mentionedOut[0] = false;
            return rawMessage;
        }

        String pattern;
        if (mentionsRequireAt) {
            // Pattern.quote treats characters in the name literally; the negative lookahead stops
            // "Steve" from matching inside "Steven".
            pattern = "(?i)@" + Pattern.quote(playerName) + "(?!\\w)";
        } else {
            // Lookbehind and lookahead require a non-word character or the text edge on both
            // sides, so "xsteve" does not count.
            pattern = "(?i)(?<!\\w)" + Pattern.quote(playerName) + "(?!\\w)";
        }

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(rawMessage);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;
            String original = m.group();
            String replacement = mentionsColor + original + "&r";
            // quoteReplacement keeps "$" and "\" in the matched text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);

        mentionedOut[0] = found;
        return sb.toString();
    }

    /**
     * Plays at the recipient's own location so only the mentioned player hears it clearly.
     */
    private void playMentionSound(Player player) {
        if (!mentionsEnabled || mentionSound == null) return;
        player.playSound(player.getLocation(), mentionSound, mentionVolume, mentionPitch);
    }

    /**
     * Turns each "&#RRGGBB" into the colour sequence from Bungee's ChatColor.of, then translates
     * "&" codes. A null or empty input gives "".
     */
    private String color(String text) {
        if (text == null || text.isEmpty()) return "";

        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {
            String hex = matcher.group(1);
            net.md_5.bungee.api.ChatColor hexColor = net.md_5.bungee.api.ChatColor.of("#" + hex);
            matcher.appendReplacement(buffer, hexColor.toString());
        }
        matcher.appendTail(buffer);

        return ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    /**
     * Plain holder filled by loadChannelSettings; its fields are read directly by the channel
     * methods.
     */
    private static class ChannelSettings {
        String id;
        boolean enabled;
        String permissionSend;
        String permissionListen;
        String prefix;
        String format;
    }

    /**
     * Box of whole blocks with inclusive bounds in one world; loadAreaBoxes ensures each min is at
     * most its max.
     */
    private static class AreaBox {
        private final String id;
        private final String world;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;

        private AreaBox(String id, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.id = id;
            this.world = world;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Uses block coordinates, so x 10.9 counts as block 10; with max x 10 that point is
         * inside. The world name is compared without regard to case.
         */
        private boolean contains(Location location) {
            if (location == null || location.getWorld() == null) return false;
            if (!location.getWorld().getName().equalsIgnoreCase(world)) return false;
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Each key under areas.list needs a world and min and max lists of at least three values.
     * Invalid entries are logged and skipped. Corners given in any order are normalized; for
     * example, min [10,70,-5] and max [0,60,5] give the box from (0,60,-5) to (10,70,5).
     */
    private void loadAreaBoxes(FileConfiguration cfg) {
        areaBoxes.clear();

        ConfigurationSection section = cfg.getConfigurationSection("areas.list");
        if (section == null) return;

        for (String id : section.getKeys(false)) {
            String path = "areas.list." + id;
            String world = cfg.getString(path + ".world", "");

            List<?> minList = cfg.getList(path + ".min");
            List<?> maxList = cfg.getList(path + ".max");

            if (world == null || world.isBlank() || minList == null || maxList == null) {
                plugin.getLogger().warning("Area '" + id + "' is invalid: world/min/max missing.");
                continue;
            }

            if (minList.size() < 3 || maxList.size() < 3) {
                plugin.getLogger().warning("Area '" + id + "' is invalid: min/max must have 3 numbers.");
                continue;
            }

            int minX = readInt(minList, 0);
            int minY = readInt(minList, 1);
            int minZ = readInt(minList, 2);
            int maxX = readInt(maxList, 0);
            int maxY = readInt(maxList, 1);
            int maxZ = readInt(maxList, 2);

            AreaBox box = new AreaBox(
                    id,
                    world,
                    Math.min(minX, maxX),
                    Math.min(minY, maxY),
                    Math.min(minZ, maxZ),
                    Math.max(minX, maxX),
                    Math.max(minY, maxY),
                    Math.max(minZ, maxZ)
            );

            areaBoxes.add(box);
        }

        plugin.getLogger().info("Loaded ExclamationChat areas: " + areaBoxes.size());
    }

    /**
     * Numbers are truncated with intValue, so 12.7 becomes 12. Other values are parsed as text,
     * and anything unparsable becomes 0, such as the string "12.7".
     */
    private int readInt(List<?> list, int index) {
        Object value = list.get(index);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Any mode other than "blacklist" acts as a whitelist. With no boxes loaded, whitelist mode
     * refuses everyone without the bypass permission, and blacklist mode allows everyone.
     */
    private boolean isAreaAllowed(Player player) {
        if (!areasEnabled) return true;

        if (areasBypassPermission != null
                && !areasBypassPermission.isBlank()
                && player.hasPermission(areasBypassPermission)) {
            return true;
        }

        boolean insideAny = false;
        for (AreaBox box : areaBoxes) {
            if (box.contains(player.getLocation())) {
                insideAny = true;
                break;
            }
        }

        if ("blacklist".equalsIgnoreCase(areasMode)) {
            return !insideAny;
        }

        return insideAny;
    }

    /**
     * Only checks that a plugin named StrikePractice is loaded.
     */
    private boolean isStrikePracticeAvailable() {
        return Bukkit.getPluginManager().getPlugin("StrikePractice") != null;
    }

    /**
     * Tries an instance getAPI(), then api(), then a static getAPI() on the named class. If none
     * gives a value, the plugin object itself is returned, so later probes run against it. Nothing
     * is cached, so each call repeats the lookup.
     */
    private Object getStrikePracticeApi() {
        Plugin sp = Bukkit.getPluginManager().getPlugin("StrikePractice");
        if (sp == null) return null;

        try {
            Method m = sp.getClass().getMethod("getAPI");
            Object api = m.invoke(sp);
            if (api != null) return api;
        } catch (Throwable ignored) {}

        try {
            Method m = sp.getClass().getMethod("api");
            Object api = m.invoke(sp);
            if (api != null) return api;
        } catch (Throwable ignored) {}

        try {
            Class<?> clazz = Class.forName("ga.strikepractice.StrikePractice");
            Method m = clazz.getMethod("getAPI");
            Object api = m.invoke(null);
            return api == null ? sp : api;
        } catch (Throwable ignored) {}

        return sp;
    }

    /**
     * The first probe that returns a Boolean decides. If none does, having a fight object counts
     * as being in a match, and a free-for-all fight is then excluded when configured.
     */
    private boolean isStrikePracticeMatch(Player player) {
        if (!strikePracticeEnabled) return false;

        Object api = getStrikePracticeApi();
        if (api == null) return false;

        Boolean direct = invokeBoolean(api, "isInFight", player);
        if (direct == null) direct = invokeBoolean(api, "inFight", player);
        if (direct == null) direct = invokeBoolean(api, "isInMatch", player);
        if (direct == null) direct = invokeBoolean(api, "isInDuel", player);

        boolean inFight;
        if (direct != null) inFight = direct;
        else inFight = getStrikePracticeFight(player) != null;

        if (!inFight) return false;
        if (spDisabledInFfa && isStrikePracticeFfa(player)) return false;
        return true;
    }

    /**
     * Tries the listed method names with the Player, then two names with the UUID; the first
     * non-null result wins.
     */
    private Object getStrikePracticeFight(Player player) {
        Object api = getStrikePracticeApi();
        if (api == null) return null;

        Object fight = invokeObject(api, "getFight", player);
        if (fight == null) fight = invokeObject(api, "getFightByPlayer", player);
        if (fight == null) fight = invokeObject(api, "getMatch", player);
        if (fight == null) fight = invokeObject(api, "getMatchByPlayer", player);
        if (fight == null) fight = invokeObject(api, "getDuel", player);
        if (fight == null) fight = invokeObject(api, "getFight", player.getUniqueId());
        if (fight == null) fight = invokeObject(api, "getMatch", player.getUniqueId());

        return fight;
    }

    /**
     * Player-level FFA probes come first, then the fight's own flag, then the arena's flag. After
     * that, an arena type or name containing "ffa" in any case counts. With nothing found, the
     * fight is treated as not FFA.
     */
    private boolean isStrikePracticeFfa(Player player) {
        Object api = getStrikePracticeApi();
        if (api == null) return false;

        Boolean direct = invokeBoolean(api, "isInFFA", player);
        if (direct == null) direct = invokeBoolean(api, "isInFfa", player);
        if (direct == null) direct = invokeBoolean(api, "isInFfaArena", player);
        if (direct != null) return direct;

        Object fight = getStrikePracticeFight(player);
        if (fight == null) return false;

        Boolean fightFfa = invokeBooleanNoArgs(fight, "isFFA");
        if (fightFfa == null) fightFfa = invokeBooleanNoArgs(fight, "isFfa");
        if (fightFfa != null) return fightFfa;

        Object arena = invokeObjectNoArgs(fight, "getArena");
        if (arena != null) {
            Boolean arenaFfa = invokeBooleanNoArgs(arena, "isFFA");
            if (arenaFfa == null) arenaFfa = invokeBooleanNoArgs(arena, "isFfa");
            if (arenaFfa != null) return arenaFfa;

            Object type = invokeObjectNoArgs(arena, "getType");
            if (type != null && String.valueOf(type).toLowerCase(Locale.ROOT).contains("ffa")) return true;

            Object name = invokeObjectNoArgs(arena, "getName");
            if (name != null && String.valueOf(name).toLowerCase(Locale.ROOT).contains("ffa")) return true;
        }

        return false;
    }

    /**
     * Calls every listed method and both player getters and merges all results; the set removes
     * duplicates.
     */
    private Set<Player> getPlayersFromFight(Object fight) {
        Set<Player> players = new HashSet<>();
        if (fight == null) return players;

        String[] methods = {
                "getPlayersInFight",
                "getPlayers",
                "getFighters",
                "getParticipants",
                "getAllPlayers"
        };

        for (String method : methods) {
            Object result = invokeObjectNoArgs(fight, method);
            addPlayersFromObject(players, result);
        }

        Object p1 = invokeObjectNoArgs(fight, "getPlayer1");
        Object p2 = invokeObjectNoArgs(fight, "getPlayer2");
        addPlayersFromObject(players, p1);
        addPlayersFromObject(players, p2);

        return players;
    }

    /**
     * Accepts a Player, a UUID, an exact name, or a collection or array of these, nested to any
     * depth. UUIDs and names of offline players are dropped, and other types are ignored.
     */
    private void addPlayersFromObject(Set<Player> players, Object object) {
        if (object == null) return;

        if (object instanceof Player) {
            players.add((Player) object);
            return;
        }

        if (object instanceof UUID) {
            Player p = Bukkit.getPlayer((UUID) object);
            if (p != null) players.add(p);
            return;
        }

        if (object instanceof String) {
            Player p = Bukkit.getPlayerExact((String) object);
            if (p != null) players.add(p);
            return;
        }

        if (object instanceof Collection) {
            for (Object item : (Collection<?>) object) {
                addPlayersFromObject(players, item);
            }
            return;
        }

        if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            for (int i = 0; i < length; i++) {
                addPlayersFromObject(players, Array.get(object, i));
            }
        }
    }

    /**
     * Null means the probe could not answer, which lets the caller try the next method name.
     */
    private Boolean invokeBoolean(Object target, String methodName, Player player) {
        Object result = invokeObject(target, methodName, player);
        if (result instanceof Boolean) return (Boolean) result;
        return null;
    }

    private Boolean invokeBooleanNoArgs(Object target, String methodName) {
        Object result = invokeObjectNoArgs(target, methodName);
        if (result instanceof Boolean) return (Boolean) result;
        return null;
    }

    /**
     * Looks only for public methods via getMethod: first one declared with the argument's runtime
     * class, then with Player, then with UUID. Any exception, including one thrown inside the
     * invoked method, gives null.
     */
    private Object invokeObject(Object target, String methodName, Object arg) {
        if (target == null || arg == null) return null;

        try {
            Method method = target.getClass().getMethod(methodName, arg.getClass());
            return method.invoke(target, arg);
        } catch (Throwable ignored) {}

        try {
            if (arg instanceof Player) {
                Method method = target.getClass().getMethod(methodName, Player.class);
                return method.invoke(target, arg);
            }
        } catch (Throwable ignored) {}

        try {
            if (arg instanceof UUID) {
                Method method = target.getClass().getMethod(methodName, UUID.class);
                return method.invoke(target, arg);
            }
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Calls a public no-argument method; a missing method or any exception gives null.
     */
    private Object invokeObjectNoArgs(Object target, String methodName) {
        if (target == null) return null;

        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * The plugin stores the mode; spDefaultMode applies to players with none stored.
     */
    private String getPlayerChatMode(Player player) {
        return plugin.getPlayerChatMode(player.getUniqueId(), spDefaultMode);
    }

    /**
     * Text containing "%" counts as empty because it is taken as a placeholder PlaceholderAPI did
     * not resolve.
     */
    private boolean isCityEmpty(String s) {
        if (s == null) return true;
        String t = s.trim();
        if (t.isEmpty()) return true;

        // if PlaceholderAPI didn't resolve (still placeholder), treat as empty
        if (t.contains("%")) return true;

        return false;
    }

    /**
     * Стабільний ключ: lowercase, без пробілів по краях.
     */
    private String normalizeCityKey(String s) {
        // Trims and lowercases so keys such as " Kyiv " and "kyiv" compare equal.
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty()) return "";
        return t.toLowerCase(Locale.ROOT);
    }

    /**
     * Tries the key placeholder, then the city placeholder, then reflection; the first non-empty
     * value is normalized. When nothing is found it returns "".
     */
    private String getPassportCityKey(Player player) {
        if (ppEnabled && placeholderAvailable) {
            String key = applyPlaceholders(player, ppCityKeyPlaceholder);
            if (isCityEmpty(key)) key = applyPlaceholders(player, ppCityPlaceholder);
            if (!isCityEmpty(key)) return normalizeCityKey(key);
        }

        String byReflection = getCityKeyFromPlayerPassportReflection(player);
        if (!isCityEmpty(byReflection)) return normalizeCityKey(byReflection);

        return "";
    }

    /**
     * Same order as the key lookup, but the result is only trimmed, so its case is kept for
     * display.
     */
    private String getPassportCityDisplay(Player player) {
        if (ppEnabled && placeholderAvailable) {
            String display = applyPlaceholders(player, ppCityDisplayPlaceholder);
            if (isCityEmpty(display)) display = applyPlaceholders(player, ppCityPlaceholder);
            if (!isCityEmpty(display)) return display.trim();
        }

        String byReflection = getCityDisplayFromPlayerPassportReflection(player);
        if (!isCityEmpty(byReflection)) return byReflection.trim();

        return "";
    }

    /**
     * Reflection: пробуємо взяти city key з PlayerPassport.
     * Варіанти: cities().getCityOf(uuid), data().get(uuid).getCity().
     */
    private String getCityKeyFromPlayerPassportReflection(Player player) {
        // Every reflective failure, including an exception from the plugin's methods, ends in "".
        try {
            Plugin pp = Bukkit.getPluginManager().getPlugin("PlayerPassport");
            if (pp == null) return "";

            // 1) Try cities().getCityOf(uuid)
            try {
                Method mCities = pp.getClass().getMethod("cities");
                Object cities = mCities.invoke(pp);
                if (cities != null) {
                    Method mGetCityOf = cities.getClass().getMethod("getCityOf", UUID.class);
                    Object res = mGetCityOf.invoke(cities, player.getUniqueId());
                    // Whatever object comes back is turned into text with String.valueOf.
                    if (res != null) return String.valueOf(res);
                }
            } catch (Throwable ignored) {}

            // 2) Try data().get(uuid).getCity()
            Method mData = pp.getClass().getMethod("data");
            // Reached when the cities() route is missing, fails or returns null.
            Object dataMgr = mData.invoke(pp);
            if (dataMgr == null) return "";

            Method mGet = dataMgr.getClass().getMethod("get", UUID.class);
            Object pdata = mGet.invoke(dataMgr, player.getUniqueId());
            if (pdata == null) return "";

            Method mGetCity = pdata.getClass().getMethod("getCity");
            Object city = mGetCity.invoke(pdata);
            return city == null ? "" : String.valueOf(city);

        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Because the text is the same, getPassportCityKey lowercases it while getPassportCityDisplay
     * keeps its case.
     */
    private String getCityDisplayFromPlayerPassportReflection(Player player) {
        // Окремої назви для відображення тут немає, тому повертаємо те ж, що й key.
        return getCityKeyFromPlayerPassportReflection(player);
    }
}
