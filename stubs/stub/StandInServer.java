// Stand-in for the Paper server and its console.
package stub;

import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    public static StandInServer running;
    public final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    public final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<String, CommandExecutor> executors = new HashMap<>();
    final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    public String name;
    JavaPlugin plugin;
    long ticks;

    public StandInServer() { running = this; }

    public JavaPlugin enable() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put((String) command, new PluginCommand(executor -> executors.put((String) command, executor)));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
        commands.clear();
        handlers.clear();
        tasks.clear();
    }

    public PluginManager getPluginManager() { return this; }

    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned; Bukkit also finds handlers declared non-public on the
        // listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /**
     * Handlers run in registration order with no priorities, and an exception ends the dispatch,
     * where Bukkit logs it and goes on.
     */
    public <E extends Event> E fire(E event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        return event;
    }

    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        // Tasks are keyed by the Runnable, so scheduling the same one twice keeps only the later
        // time.
        tasks.put(task, ticks + delay);
        return new BukkitTask() { };
    }

    public void tick() {
        ticks++;
        for (Map.Entry<Runnable, Long> task : new ArrayList<>(tasks.entrySet())) {
            if (task.getValue() <= ticks) {
                tasks.remove(task.getKey());
                task.getKey().run();
            }
        }
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(name);
        players.put(name.toLowerCase(), player);
        return player;
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (commands.containsKey(words[0])) {
            // The executor's result is ignored; Bukkit sends the usage text when it returns false.
            executors.get(words[0]).onCommand(sender, commands.get(words[0]), words[0], args);
        } else if (words[0].equals("give") && Bukkit.getPlayer(args[0]) != null) {
            int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
            Bukkit.getPlayer(args[0]).getInventory().addItem(new ItemStack(Material.valueOf(args[1].toUpperCase()), amount));
        } else {
            sender.sendMessage("Unknown command or player: " + line);
        }
    }

    /**
     * Only a full 3x3 pattern in place can fit; the server also fits smaller shapes anywhere in
     * the grid, and mirrored ones.
     */
    public List<ItemStack> craft(ItemStack... grid) {
        List<ItemStack> results = new ArrayList<>();
        for (Recipe recipe : recipes.values()) {
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            boolean fits = true;
            for (int i = 0; i < 9; i++) {
                RecipeChoice choice = shaped.getChoiceMap().get(shaped.getShape()[i / 3].charAt(i % 3));
                fits &= choice == null ? grid[i] == null : grid[i] != null && choice.test(grid[i]);
            }
            if (fits) {
                results.add(recipe.getResult());
            }
        }
        return results;
    }

    public PlayerInteractEvent use(StandInPlayer player, Action action) { return fire(new PlayerInteractEvent(player, action, player.inventory.slots[0])); }

    public InventoryClickEvent click(StandInPlayer player, int rawSlot, ClickType click) {
        StandInInventory top = (StandInInventory) player.view.getTopInventory();
        // Raw slots past the top map to player slots from 0, so the hotbar comes first. Paper
        // lists the main inventory before the hotbar.
        StandInInventory clicked = rawSlot < top.slots.length ? top : player.inventory;
        int slot = rawSlot < top.slots.length ? rawSlot : rawSlot - top.slots.length;
        InventoryClickEvent event = fire(new InventoryClickEvent(player, clicked, player.view, clicked.slots[slot], player.cursor, click));
        // Only an uncancelled left click moves anything, swapping slot and cursor whole; stacks
        // are never merged.
        if (!event.isCancelled() && click == ClickType.LEFT) {
            ItemStack item = clicked.slots[slot];
            clicked.slots[slot] = player.cursor;
            player.cursor = item;
        }
        return event;
    }

    public void close(StandInPlayer player) {
        fire(new InventoryCloseEvent(player, player.view.getTopInventory()));
        player.view = null;
    }

    public PlayerDropItemEvent drop(StandInPlayer player) {
        ItemStack item = player.inventory.slots[0];
        player.inventory.slots[0] = null;
        PlayerDropItemEvent event = fire(new PlayerDropItemEvent(player, () -> item));
        if (event.isCancelled()) {
            player.inventory.setItem(0, item);
        }
        return event;
    }

    public ItemStack anvil(ItemStack first, ItemStack second) {
        StandInInventory anvil = new StandInInventory(InventoryType.ANVIL, null);
        anvil.setContents(new ItemStack[] {first, second});
        // The result starts as the first item rather than a computed repair or rename.
        return fire(new PrepareAnvilEvent(anvil, anvil.getFirstItem())).getResult();
    }

    public boolean dispense(ItemStack item) { return !fire(new BlockDispenseEvent(StandInInventory.copy(item, item.getAmount()))).isCancelled(); }

    static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "nothing";
        }
        return (item.getType() + " x" + item.getAmount() + " " + ((StandInMeta) item.getItemMeta()).name.replaceAll("\u00a7.", "")).trim();
    }

    static void print(StandInInventory inventory, String indent) {
        for (int i = 0; i < inventory.slots.length; i++) {
            ItemStack item = inventory.slots[i];
            if (item != null) {
                System.out.println(indent + i + ": " + describe(item));
                StandInMeta meta = (StandInMeta) item.getItemMeta();
                if (meta.state != null) {
                    print(meta.state, indent + "    ");
                }
            }
        }
    }

    void console(String line) {
        String[] words = line.split(" +");
        StandInPlayer player = words.length > 1 ? (StandInPlayer) Bukkit.getPlayer(words[1]) : null;
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "use" -> use(player, Action.RIGHT_CLICK_AIR);
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 ? ClickType.valueOf(words[3]) : ClickType.LEFT);
            case "close" -> close(player);
            case "drop" -> drop(player);
            case "anvil" -> System.out.println("anvil result: " + describe(anvil(player.getItemInHand(), null)));
            case "dispense" -> System.out.println(dispense(player.getItemInHand()) ? "dispensed" : "not dispensed");
            case "show" -> {
                System.out.println(player.name + "'s inventory:");
                print(player.inventory, "  ");
                if (player.view != null) {
                    StandInInventory top = (StandInInventory) player.view.getTopInventory();
                    System.out.println("open view \"" + top.title.replaceAll("\u00a7.", "") + "\":");
                    print(top, "  ");
                }
                if (player.cursor != null) {
                    System.out.println("cursor: " + describe(player.cursor));
                }
            }
            default -> dispatch(System.out::println, line);
        }
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        StandInServer server = new StandInServer();
        server.enable();
        Scanner in = new Scanner(System.in, "UTF-8");
        // Time moves one tick per console line, not on a clock as on the server.
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop"); server.tick()) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.disable();
    }
}
