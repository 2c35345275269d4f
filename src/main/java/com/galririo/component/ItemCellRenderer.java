package com.galririo.component;

import com.sun.lwuit.b;
import com.sun.lwuit.list.c;
import com.sun.lwuit.n;
import com.sun.lwuit.u;
import com.sun.lwuit.v;

import java.util.Hashtable;

/**
 * Builds one cell of v labels per ListItemData row and caches it with its last selection state, so
 * unchanged rows are returned without rebuilding.
 */
public final class ItemCellRenderer implements c {

    private u owner;

    private Hashtable cellCache;

    private Hashtable selectionCache;
    
    private int selectedTransparency = 100;
    
    private int[] widths;

    public ItemCellRenderer() {
    }

    public final n a(u owner, Object value, int index, boolean isSelected) {
    	// The cache keys are row indexes, which apply to one owner only. clearCache() also drops
    	// widths, so the widths already set for the new owner are kept across it.
    	if (owner != this.owner) {
            if (this.owner != null)
            {
                int[] savedWidths = widths;
                clearCache();
                widths = savedWidths;
            }

            this.owner = owner;

            cellCache = new Hashtable();

            selectionCache = new Hashtable();
        }

        // Retrieve the cell component for row, if it
        // has a previous entry use it
        
        Short key = new Short((short)index);
        b cell = null;
        boolean createCell = false;
        Boolean isOldSelection = null;
       
		if (cellCache.containsKey(key))
		{
			cell = (b) cellCache.get(key);
			isOldSelection = (Boolean) this.selectionCache.get(key);
		}
		else
		{
			createCell = true;

			// Create and cache a cell for this item.
			// Use a line for composite value.
			cell = new b ();
            cell.a(new com.sun.lwuit.layouts.b(1));

            // Here value must be a ListItemData, and widths needs at least as many entries as it
            // has labels.
            String[] labelTexts = ((ListItemData) value).getLabels();
            v[] labels = new v[labelTexts.length];

            for(int i=0;i<labels.length;i++){
                labels[i] = new v(labelTexts[i]);
                labels[i].i(widths[i]);
                cell.b(labels[i]);
            }

            cell.ae();
            cell.i(cell.au() + 10);

			cellCache.put(key, cell);

            // Save the initial selected state which will always match the
            // initial cell
            Boolean selected = isSelected ? Boolean.TRUE : Boolean.FALSE;
			selectionCache.put(key, selected);
            isOldSelection = selected;
		}

        
        // Style a newly created cell or one whose selection has changed;
        // otherwise return the cached cell as it is
        if (createCell || (isOldSelection.booleanValue() != isSelected))
        {
            // A new cell already had its selection stored when it was created.
            if (!createCell)
            {
                // Cache the selection state to avoid repeatedly examining
                // since here is where all the changes are expected to occur
                selectionCache.put(key, isSelected ? Boolean.TRUE : Boolean.FALSE);
            }

            // The selected transparency goes on the cell and on each child, and each child also
            // takes the cell's aS().a() value; deselecting sets both back to 0.
            if (isSelected){
                cell.m(true);
                cell.aS().e(selectedTransparency);
                
                int count = cell.ah();
                for(int i=0; i<count; i++){
                	cell.f(i).aS().a(cell.aS().a());
                	cell.f(i).aS().e(selectedTransparency);
                }
            }
            else{                
                cell.m(false);
                cell.aS().e(0);

                int count = cell.ah();
                for(int i=0; i<count; i++){
                	cell.f(i).aS().e(0);
                }
            }
        }                            

        return cell;
    }

    public final n a(){
    	return null;
    }

    /**
     * Widths are applied only when a cell is created. Cached cells keep the widths they were built
     * with.
     */
    public final void setColumnWidths(int[] widths){
        this.widths = null;
        this.widths = widths;
    }
    
    /**
     * Forgets the owner as well, so the next a() call creates fresh caches.
     */
    public final void clearCache(){
        widths = null;
        owner = null;
        
        if(cellCache != null){
            cellCache.clear();
            cellCache = null;
        }

        if(selectionCache != null){
            selectionCache.clear();
            selectionCache = null;
        }

        // System.gc() is only a request, and any exception from it is ignored.
        try{
            System.gc();
        }
        catch(Exception ex){}
    }

}
