package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.collection.g_2;

/**
 * Caches one wrapper per framework item, so repeated lookups return the same wrapper object.
 */
abstract class MenuWrapper {

    final Context context;

    private g_2 menuItemCache;
    private g_2 subMenuCache;

    MenuWrapper(Context context) {
        this.context = context;
    }

    /**
     * Gets a {@link android.view.MenuItem} wrapper for the provided framework {@code MenuItem}.
     *
     * @param frameworkItem The framework {@code MenuItem} for which to get a wrapper.
     * @return The wrapper for the provided framework object.
     */
    final MenuItem getMenuItemWrapper(final MenuItem frameworkItem) {
        // Only support.ExtendedMenuItem instances get a wrapper; any other item is returned
        // unchanged.
        if (frameworkItem instanceof support.ExtendedMenuItem) {
            support.ExtendedMenuItem supportFrameworkItem = (support.ExtendedMenuItem) frameworkItem;
            // Created on first use. While it is null the remove methods have nothing to do.
            if (menuItemCache == null) {
                menuItemCache = new g_2();
            }
            MenuItem compatItem = (MenuItem) menuItemCache.get(frameworkItem);
            if (compatItem == null) {
                compatItem = new MenuItemWrapper(this.context, supportFrameworkItem);
                menuItemCache.put(supportFrameworkItem, compatItem);
            }
            return compatItem;
        }
        return frameworkItem;
    }

    /**
     * Submenus are returned as they are, without a wrapper.
     */
    final SubMenu getSubMenuWrapper(final SubMenu frameworkSubMenu) {
        return frameworkSubMenu;
    }

    /**
     * Prepares this collection of {@code MenuItem} wrappers for reuse.
     */
    final void clear() {
        if (menuItemCache != null) {
            menuItemCache.clear();
        }
        if (subMenuCache != null) {
            subMenuCache.clear();
        }
    }

    /**
     * Removes the cached wrappers of all menu items that have the provided {@code groupId}.
     *
     * @param groupId The group ID of menu items to remove.
     */
    final void removeItemsByGroup(final int groupId) {
        if (menuItemCache == null) {
            return;
        }

        // The index advances only when the entry is kept.
        for (int i = 0; i < menuItemCache.size(); ) {
            support.ExtendedMenuItem menuItem = (support.ExtendedMenuItem) menuItemCache.i(i);
            if (menuItem.getGroupId() == groupId) {
                menuItemCache.k(i);

            } else {
                i++;
            }
        }
    }

    /**
     * Removes the cached wrapper of the menu item with the provided ID, if any.
     *
     * @param id The ID of the menu item to remove.
     */
    final void removeItemById(final int id) {
        if (menuItemCache == null) {
            return;
        }

        // Stops at the first match, so at most one entry is removed per call.
        for (int i = 0; i < menuItemCache.size(); i++) {
            support.ExtendedMenuItem menuItem = (support.ExtendedMenuItem) menuItemCache.i(i);
            if (menuItem.getItemId() == id) {
                menuItemCache.k(i);
                break;
            }
        }
    }
}
