import java.util.Vector;

// A Vector that hands out its elements as an array.
final class EntityList extends Vector {
    EntityList(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    public Object[] toArray() {
        Object[] array = new Object[size()];
        // The array is sized at call time; later changes to the list do not alter it.
        copyInto(array);
        return array;
    }

    Object[] snapshot() {
        return toArray();
    }
}
