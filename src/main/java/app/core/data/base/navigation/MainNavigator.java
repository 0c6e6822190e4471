/*
 * Lets a screen ask its host activity to show or hide the screen container.
 */
package app.core.data.base.navigation;

public interface MainNavigator {

    void setFragmentShown(boolean shown);
}
