package com.telvenia.radioxdevel.adapters;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider line below each child and reserves its height as bottom offset.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint dividerPaint;
    private final float dividerHeight;

    public SpaceItemDecoration(){
        // The default divider is 2 pixels thick.
        this(2f);
    }

    public SpaceItemDecoration( float height ){
        this.dividerHeight = height;
        dividerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        dividerPaint.setStrokeWidth( height );
        dividerPaint.setColor( Color.GRAY );
    }

    @Override
    public void onDraw( Canvas c, RecyclerView parent, RecyclerView.State recycleState ){
        super.onDraw( c, parent, recycleState );
        RecyclerView.LayoutManager mgr = parent.getLayoutManager();
        for( int i = 0; i < parent.getChildCount(); ++i ){
            View child = parent.getChildAt( i );
            // The decorated bottom already includes the offset reserved below, so the stroke is
            // centred half its height above it, inside that gap.
            float y = mgr.getDecoratedBottom( child ) - dividerHeight / 2;
            c.drawLine(mgr.getDecoratedLeft( child ), y, mgr.getDecoratedRight( child ), y, dividerPaint);
        }
    }

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State recycleState ){
        super.getItemOffsets( outRect, view, parent, recycleState );
        // Fractional heights are floored. For example, 2.5f reserves 2 pixels while the stroke
        // stays 2.5 pixels wide.
        outRect.set( 0, 0, 0, (int) Math.floor( dividerHeight ) );
    }
}
