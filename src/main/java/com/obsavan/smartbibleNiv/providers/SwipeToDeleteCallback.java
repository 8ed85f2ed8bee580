/*
 * Draws the swipe-to-delete feedback for a RecyclerView row. While a row is swiped, onChildDraw
 * fills the uncovered strip with a colored background and paints a white delete icon and a text
 * label near the right edge, then lets the default drawing move the row. Drag is turned off, and
 * handling a finished swipe is left to subclasses. Callers supply the color and label; the icon,
 * margin and background drawable are built on the first draw.
 */
package com.obsavan.smartbibleNiv.providers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.R;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback
{
    private final Context context;
    private Drawable deleteIcon;
    private Drawable background;
    private int backgroundColor;
    private int iconMargin;
    private String label;
    /**
     * Guards initDrawables so the resources are loaded once, on the first onChildDraw, rather than
     * in the constructor.
     */
    private boolean initialized;

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs, Context context)
    {
        super(dragDirs, swipeDirs);
        this.context = context;
    }
    private String getLabel(){
        return label;
    }
    private int getBackgroundColor(){
        return backgroundColor;
    }

    private void initDrawables()
    {

        background = new ColorDrawable();
        iconMargin = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete);
        this.deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        initialized = true;
    }
    public void setBackgroundColor(int backgroundColor){
        this.backgroundColor=backgroundColor;
    }
    @Override
    public boolean onMove (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Returning false refuses every move, so rows cannot be reordered by dragging.
        return false;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        View itemView = viewHolder.itemView;

        if(!initialized)
        {
            initDrawables();
        }

        int itemHeight = itemView.getBottom() - itemView.getTop();
        ((ColorDrawable)background).setColor(getBackgroundColor());

        // The left edge follows dX. With right at 1080 and dX at -300, the strip spans 780 to
        // 1080, so the colored area grows as the row slides left.
        background.setBounds(itemView.getRight() + ((int)dX),
                itemView.getTop() ,
                itemView.getRight(),
                itemView.getBottom());

        background.draw(c);

        int deleteIconWidth = deleteIcon.getIntrinsicWidth();
        int deleteIconHeight = deleteIcon.getIntrinsicWidth();
        int deleteIconLeft = itemView.getRight() - iconMargin - deleteIconWidth;
        int deleteIconRight = itemView.getRight() - iconMargin;
        // Centers the icon vertically. A 200px row with a 48px icon gives top = row top + 76.
        int deleteIconTop = itemView.getTop() + (itemHeight - deleteIconHeight) / 2;
        int deleteIconBottom = deleteIconTop + deleteIconHeight;

        deleteIcon.setBounds(deleteIconLeft, deleteIconTop+16, deleteIconRight, deleteIconBottom);

        deleteIcon.draw(c);

        Paint p= new Paint();
        p.setColor(Color.WHITE);
        p.setTextSize(48);
        p.setTextAlign(Paint.Align.CENTER);
        // The label is centered 40px right of the icon's left edge. setLabel must have been called
        // before this draw.
        c.drawText(getLabel(), deleteIconLeft+40, deleteIconTop+10, p);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }
    public void setLabel(String text){
        label = text;
    }
}
