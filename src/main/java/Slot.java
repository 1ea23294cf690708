/**
 * Plain holder of an index, a count and a dirty flag, with no methods.
 */
final class Slot {
  int index;
  int count;
  boolean dirty;
}
