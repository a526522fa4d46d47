package com.zalvovan.plugin;

import com.zalvovan.UIView;

/**
 * A kit that shows a view over the game.
 */
public interface IUIView extends IPlugin {
    void setLocation(int location, int hangulPos);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
