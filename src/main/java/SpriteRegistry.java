/*
 * Index i of keys names element i of this vector, and every add, replace and remove changes both
 * at the same index to keep that pairing. Lookup uses indexOf, which compares keys with equals and
 * is linear in the number of entries.
 */
import java.util.Vector;

/**
 * Vector of values kept in step with a parallel vector of keys.
 */
class SpriteRegistry extends Vector {
    private Vector keys = new Vector();

    public SpriteRegistry() {
        super();
    }

    /**
     * An existing key is overwritten in place, keeping its position; a new key is appended to the
     * end.
     */
    public void putByKey( Object key, Object obj ) {

        int index = keys.indexOf( key );

        if ( index > -1 ) {
            keys.setElementAt( key, index );
            setElementAt( obj, index );
        } else {
            keys.addElement( key );
            addElement( obj );
        }
    }

    public Object getByKey( Object key ) {

        Object obj = null;

        int index = keys.indexOf( key );

        if ( index > -1 )
            obj = elementAt( index );

        return obj;
    }

    /**
     * Returns true whether or not the key was found.
     */
    public boolean removeByKey( Object key ) {

        int index = keys.indexOf( key );

        if ( index > -1 ) {
            keys.removeElementAt( index );
            removeElementAt( index );
        }

        return true;
    }
}
