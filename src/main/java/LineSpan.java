/**
 * A line span which models a line of text in a given layout. Which is to say, a span
 * which covers a given segment of a given string. 
*/
final class LineSpan
{
  /**
   * Package-private fields with no accessors; code reads and writes them directly.
   */
  int lineStart;
  int lineEnd;
  boolean wrapped;
  
  
}
