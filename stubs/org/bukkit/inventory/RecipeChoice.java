// Paper API stand-in.
package org.bukkit.inventory;

import java.util.*;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        /**
         * An empty list passes here; Bukkit's constructors require at least one choice.
         */
        public MaterialChoice(Material... choices) { this.choices = List.of(choices); }
        public List<Material> getChoices() { return choices; }
        public boolean test(ItemStack item) { return choices.contains(item.getType()); }
    }

    class ExactChoice implements RecipeChoice {
        private final ItemStack[] choices;

        public ExactChoice(ItemStack... choices) { this.choices = choices; }
        public boolean test(ItemStack item) { return Arrays.stream(choices).anyMatch(item::isSimilar); }
    }
}
