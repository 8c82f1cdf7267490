/*
 * Pad that shows only image 2 and adds no content of its own.
 */
package com.dornetor.web.trials.infopad;

import com.dornetor.theatre3.render.OffscreenRenderer;

public class ScorePad extends BasePad {
    public ScorePad(OffscreenRenderer imageTool) {
        super(2);
    }
    public void draw(OffscreenRenderer graphicsTool) {
    }
}
