/*
 * Orders TaskXml items by ascending orderno, comparing with < and > rather than subtracting.
 */
package shine.shineplayer.xml;

import java.util.Comparator;

public class MyComparator implements Comparator<TaskXml>
{
 @Override
 public int compare(TaskXml lhs, TaskXml rhs)
 {
  if (lhs.orderno > rhs.orderno)
  {
   return 1;
  }
  else if (lhs.orderno < rhs.orderno)
  {
   return -1;
  }
  else
  {
   return 0;
  }
 }
}
