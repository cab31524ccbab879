// Paper API stand-in.
package org.bukkit.inventory;

import java.util.*;

import org.bukkit.*;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, RecipeChoice> choices = new HashMap<>();
    private String[] rows;

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public NamespacedKey getKey() { return key; }
    public ItemStack getResult() { return result; }

    /**
     * Rows go unchecked here; Bukkit's shape() requires one to three rows of equal length.
     */
    public ShapedRecipe shape(String... rows) {
        this.rows = rows;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) { return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient)); }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        choices.put(key, ingredient);
        return this;
    }

    public String[] getShape() { return rows; }
    public Map<Character, RecipeChoice> getChoiceMap() { return choices; }
}
