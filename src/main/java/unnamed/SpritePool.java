package unnamed;

/** A fixed set of game objects, each in use while it is active. */
public class SpritePool {

    private Object[] objects;

    private int lastIndex = -1;

    public SpritePool(Object[] objects) {
        this.objects = objects;
    }

    public Object[] getObjects() {
        return objects;
    }

    /**
     * Makes the next free object active and returns it. When every object is in use, the one after
     * the last obtained is taken over.
     */
    public Object obtain() {
        // This slot is used only if the search finds nothing inactive: the object after the last
        // one obtained is taken over while still active.
        int slot = (lastIndex + 1) % objects.length;
        for (int step = 0; step < objects.length; step++) {
            // Searching from after the last slot hands objects out in turn, not always the lowest
            // free one.
            int idx = (lastIndex + 1 + step) % objects.length;
            // Every element must be a GameObject, or this cast fails.
            if (!((GameObject) objects[idx]).active) {
                slot = idx;
                break;
            }
        }
        lastIndex = slot;
        ((GameObject) objects[slot]).active = true;
        return objects[slot];
    }

    public void release(Object object) {
        ((GameObject) object).active = false;
    }

    public void clear() {
        for (int idx = 0; idx < objects.length; idx++) {
            release(objects[idx]);
        }
    }

    public void dispose() {
        clear();
        objects = null;
    }

    public int getUsedCount() {
        int used = 0;
        for (int idx = 0; idx < objects.length; idx++) {
            if (((GameObject) objects[idx]).active) {
                used++;
            }
        }
        return used;
    }

    public int getCapacity() {
        return objects.length;
    }

    /** The slot of the object that the last obtain returned. */
    public int getLastIndex() {
        return lastIndex;
    }

    public Object first() {
        return objects[0];
    }
}
