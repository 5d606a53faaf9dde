/*
 * Draws one circle that flies from a start point to a randomly shifted end point during a random
 * slice of an animation's normalized time, plus its flat shadow. The constructor fixes the path,
 * the time slice and the radius once. drawShadows and drawCircle each map the caller's t into that
 * slice, fade in and out at its edges and interpolate the position. The circle itself is also
 * lifted into an arc and enlarged at mid-flight.
 */
package braredex.graphics.animation;

import braredex.platformSpecific.GraphicsAdapter;

public class FloatingCircle {

    private float xStart;
    private float yStart;
    private float xEnd;
    private float yEnd;
    private int color;
    private float length;
    private float tStart;
    private float tEnd;
    private float r;

    public FloatingCircle(float xStart, float yStart, float xEnd, float yEnd, int color, int cellSize, int tkn) {
        this.xStart = xStart;
        this.yStart = yStart;
        this.xEnd = xEnd;
        this.yEnd = yEnd;
        this.color = color;
        // Measured before the end point is shifted, so the arc height depends only on the
        // requested distance.
        length = (float)Math.sqrt(Math.pow(xEnd - xStart,2) + Math.pow(yEnd-yStart,2));

        float phi = (float)(Math.random() * 2 * Math.PI);
        // Shift radius grows with cell size and tkn; for example, cellSize 48 and tkn 2 give 4.
        float deviation = cellSize*tkn/24.0f;
        this.xEnd += deviation * Math.sin(phi);
        this.yEnd += deviation * Math.cos(phi);
        // tStart lies in [0, 0.4) and the slice lasts between 0.4 and 0.6, so tEnd stays below 1
        // and normalizeT never divides by zero.
        tStart = (float)(Math.random() * 0.4);
        tEnd = (float)(tStart + 0.4 + Math.random() * 0.2);
        // For cellSize 60 and tkn 0 the radius falls between 2 and 4.
        r = (float)(cellSize * (1+ tkn/6f +Math.random()) / 30.0);
    }

    public void drawShadows(GraphicsAdapter g, float t, boolean motionBlur) {
        if(t < tStart || t > tEnd)
            return;
        float tt = normalizeT(t);
        float alpha = 1;
        // Opacity ramps over the first and last tenth of the slice; tt 0.05 gives alpha 0.5.
        if(tt < 0.1f)
            alpha = tt*10;
        if(tt > 0.9f)
            alpha = (1-tt)*10;

        float x = xStart * (1-tt) + xEnd * tt;
        float y = yStart * (1-tt) + yEnd * tt;
        // The shadow is colour 0 at a quarter of the circle's opacity, halved again under motion
        // blur.
        g.setTransparentColor(0, (motionBlur? 0.5f : 1) *(0.25f*alpha));
        g.drawEllipse(x - r, y - r, 2*r, 2*r, true);
    }

    public void drawShadows(GraphicsAdapter g, float t){
        drawShadows(g, t, false);
    }

    public void drawCircle(GraphicsAdapter g, float t, boolean motionBlur) {
        if(t < tStart || t > tEnd)
            return;
        float tt = normalizeT(t);
        float alpha = 1;
        if(tt < 0.1f)
            alpha = tt*10;
        if(tt > 0.9f)
            alpha = (1-tt)*10;

        float x = xStart * (1-tt) + xEnd * tt;
        float y = yStart * (1-tt) + yEnd * tt;
        // z = tt - tt² peaks at 0.25 when tt is 0.5, so the circle rises by length/8 there and its
        // radius grows by 25%.
        float z = tt - tt*tt;
        y -= length * z/2.0f;
        float rr = r * (1+z);
        g.setTransparentColor(color, (motionBlur? 0.5f : 1) * alpha);
        g.drawEllipse(x - rr, y - rr, 2*rr, 2*rr, true);
    }

    public void drawCircle(GraphicsAdapter g, float t){
        drawCircle(g, t, false);
    }

    private float normalizeT(float t) {
        float tt = (t - tStart)/(tEnd - tStart);    //(0,1) -> (0,1)
        // The 1.5 power makes the flight start slowly and speed up; a slice position of 0.5 maps
        // to about 0.354.
        return (float)(Math.pow(tt, 1.5));
    }

}
