/*
 * Holds public arrays plus count and capacity; both constructors leave every field at its default.
 */
import javax.microedition.lcdui.Image;

public final class ResourceTable {

    public boolean[] flags;
    public int[] indexes;
    public Image[] images;
    public Object[] objects;
    public int count, capacity;

    private ResourceTable() {}

    public ResourceTable(AppContext owner) {
        this();
    }
}
