package core;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import ru.velletra.ActivityMain;

/**
 * System bars on the main screen: the status bar above the content, the navigation bar below the
 * page, the loading views kept clear of both.
 */
public class InsetsListener implements OnApplyWindowInsetsListener {
    private final View loading;
    private final View engine;
    private final View page;

    public InsetsListener(ActivityMain activity, View loading, View engine, View page) {
        this.loading = loading;
        this.engine = engine;
        this.page = page;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, 0);
        if (page != null) page.setPadding(0, 0, 0, bars.bottom);
        for (View view : new View[]{loading, engine}) {
            if (view != null) view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
        return insets;
    }
}
