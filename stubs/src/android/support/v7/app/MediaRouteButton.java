// Stand-in for mediarouter-v7's MediaRouteButton (not served here): a word button that CastButtonFactory wires.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Shows the text Cast, while the library's MediaRouteButton is a View that draws a cast
        // icon.
        setText("Cast");
    }
}
