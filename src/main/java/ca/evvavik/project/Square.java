/*
 * Holds one enemy quad for the renderer: the vertex positions of two triangles and a matching RGBA
 * colour per vertex. The constructor picks a base colour by type and fills both arrays. Each
 * moveCloser call then advances z by the renderer speed, fades alpha in, shifts or pulses the
 * colour by type, and rebuilds both arrays through update. Callers read the live arrays through
 * getVertices and getColors, so the contents change after each move.
 */
package ca.evvavik.project;

/**
 * Square class that controls the behaviours of enemies
 */
public class Square {
    public static final int TYPE_WALL = 0;
    public static final int TYPE_SCORE = 1;
    public static final int TYPE_SLOW = 2;
    public static final int TYPE_ANTISPAWN = 3;

    /**
     * Scale for corner offsets: the constructor uses base times size, and update uses half of
     * base.
     */
    private float base = 1f;
    /**
     * Step added to the pulsing channels on each move; its sign flips whenever green reaches its
     * 0.7 or 1 bound.
     */
    private float pulse = -0.025f;
    private Coord coord;
    private int type;

    private float red;
    private float green;
    private float blue;
    private float alpha;


    /**
     * Six corners of two triangles, three floats each, sharing the diagonal from (-,-) to (+,+).
     */
    private float[] vertices = new float[] {
            -0.5f ,-0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
            0.5f, 0.5f, 0.0f,
            -0.5f, -0.5f, 0.0f,
            -0.5f, 0.5f, 0.0f,
            0.5f, 0.5f, 0.0f};

    /**
     * One RGBA quadruple per vertex, 24 floats in all, rewritten from red, green, blue and alpha.
     */
    private float[] colors = new float[]{
            0,0,0,0,
            0,0,0,0,
            0,0,0,0,
            0,0,0,0,
            0,0,0,0,
            0,0,0,0};


    /**
     * Corners start at plus or minus size around the origin, e.g. size 2 spans -2 to 2 on x and y;
     * z is 0 until the first move.
     */
    public Square(float size, int type, float alpha) {
        this.vertices = new float[] {
                -base * size,-base * size, 0.0f,
                base * size, -base * size, 0.0f,
                base * size, base * size, 0.0f,
                -base * size, -base * size, 0.0f,
                -base * size, base * size, 0.0f,
                base * size, base * size, 0.0f
        };

        this.type = type;

        // A type outside the four constants leaves red, green and blue at 0.
        switch(type){
            case TYPE_WALL:
                red = 0.5f;
                green = 0;
                blue = 0;
                break;
            case TYPE_SCORE:
                red = 0;
                green = 1f;
                blue = 0;
                break;
            case TYPE_SLOW:
                red = 0;
                green = 1f;
                blue = 1f;
                break;
            case TYPE_ANTISPAWN:
                red = 1f;
                green = 1f;
                blue = 0f;
                break;
        }
        this.alpha = alpha;
        this.coord = new Coord(0,0,0);

        // The index modulo 4 picks the channel, so every vertex gets the same colour.
        for(int i = 0; i < colors.length; i++) {
            if (i % 4 == 0) {
                colors[i] = red;
            } else if (i % 4 == 1) {
                colors[i] = green;
            } else if (i % 4 == 2) {
                colors[i] = blue;
            } else {
                colors[i] = alpha;
            }
        }
    }

    public Coord getCoord(){
        return coord;
    }

    public void moveCloser(){
        coord.setZ(coord.getZ() + MyOpenGLRenderer.getSpeed());
        // While z is still below -45, the move is kept but colour and arrays are left as they
        // were, because update is skipped.
        if(coord.getZ() < -45){
            return;
        }

        switch(type){
            case TYPE_WALL:
                // Red grows by speed/50 while under 1. Once it passes 0.8, green and blue each
                // rise by speed/60 with no upper check, drifting the wall toward white. Alpha
                // climbs to 1 in steps of 0.04.
                if (red < 1f) {
                    red += MyOpenGLRenderer.getSpeed() / 50f;
                }
                if (red > 0.8f) {
                    green += MyOpenGLRenderer.getSpeed() / 60f;
                    blue += MyOpenGLRenderer.getSpeed() / 60f;
                }
                if(alpha < 1f){
                    alpha += 0.04f;
                }
                break;
            case TYPE_SCORE:

                // Alpha climbs by 0.04 per move until it reaches 0.6, about 15 moves when starting
                // from 0.
                if(alpha < 0.6f){
                    alpha += 0.04f;
                }

                green += pulse;

                // Green starts at 1 and first falls by 0.025 per move; reaching about 0.7 or 1
                // flips pulse, so green swings between those bounds.
                if(green <= 0.7f || green >= 1f){
                    pulse = -pulse;
                }
                break;
            case TYPE_SLOW:

                if(alpha < 0.6f){
                    alpha += 0.04f;
                }

                green += pulse;
                // Blue moves in step with green, so both channels of this square dim and brighten
                // together.
                blue += pulse;

                if(green <= 0.7f || green >= 1f){
                    pulse = -pulse;
                }
                break;
            case TYPE_ANTISPAWN:

                if(alpha < 0.6f){
                    alpha += 0.04f;
                }

                green += pulse;
                // Red moves with green, so both channels of this square pulse together.
                red += pulse;

                if(green <= 0.7f || green >= 1f){
                    pulse = -pulse;
                }
                break;
        }

        update();
    }

    public int getType(){
        return type;
    }

    @SuppressWarnings("All")
    class Coord{
        private float x;
        private float y;
        private float z;

        public Coord(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void setCoord(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float getX(){
            return x;
        }
        public float getY(){
            return y;
        }
        public float getZ(){
            return z;
        }

        public void setZ(float z){
            this.z = z;
        }
    }

    private void update(){
        // Corners are rebuilt at coord plus or minus base/2 (0.5 with base 1), in the
        // constructor's triangle order, with every z set to coord's z.
        this.vertices[0] = coord.getX() + (-base / 2);
        this.vertices[1] = coord.getY() + (-base / 2);
        this.vertices[2] = coord.getZ();
        this.vertices[3] = coord.getX() + (base / 2);
        this.vertices[4] = coord.getY() + (-base / 2);
        this.vertices[5] = coord.getZ();
        this.vertices[6] = coord.getX() + (base / 2);
        this.vertices[7] = coord.getY() + (base / 2);
        this.vertices[8] = coord.getZ();
        this.vertices[9] = coord.getX() + (-base / 2);
        this.vertices[10] = coord.getY() + (-base / 2);
        this.vertices[11] = coord.getZ();
        this.vertices[12] = coord.getX() + (-base / 2);
        this.vertices[13] = coord.getY() + (base / 2);
        this.vertices[14] = coord.getZ();
        this.vertices[15] = coord.getX() + (base / 2);
        this.vertices[16] = coord.getY() + (base / 2);
        this.vertices[17] = coord.getZ();

        for(int i = 0; i < colors.length; i++) {
            if (i % 4 == 0) {
                colors[i] = red;
            } else if (i % 4 == 1) {
                colors[i] = green;
            } else if (i % 4 == 2) {
                colors[i] = blue;
            } else {
                colors[i] = alpha;
            }
        }
    }


    /**
     * Returns the array itself, so a caller keeping it sees each later update.
     */
    public float[] getVertices(){
        return vertices;
    }

    public float[] getColors(){
        return colors;
    }
}
