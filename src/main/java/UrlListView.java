/*
 * Shows one page of a ListModel in this List: reload deletes all entries, appends each non-null
 * label of the current page and applies its checked state. Single-choice lists of more than 50
 * items get a trailing entry ending in "...".
 */
import javax.microedition.lcdui.List;

public final class UrlListView extends List
{
  public ListModel source;

  public UrlListView(String title, int listType, ListModel list)
  {
    super(title, listType);
    source = list;
  }


  public final void reload()
  {
    if(source != null && source.labels != null)
    {
      for(int i = size()-1; i >= 0; i--)
      {
        delete(i);
      }

      String label;
      int index;

      for(int i = 0, limit = source.checked[source.page].length; i < limit; i++)
      {
        if((label = source.labels[source.page][i]) != null)
        {
          index = append(label, null);
          if(source.multiSelect || source.checked[source.page][i])
          {
            setSelectedIndex(index, source.checked[source.page][i]);
          }
        }
      }
      if(!source.multiSelect && source.itemCount > 50)
      {
        append(new StringBuffer().append(ImageScaler.text(104)).append("...").toString(), null);
      }
    }
  }
}
