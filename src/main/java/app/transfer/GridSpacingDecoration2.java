package app.transfer;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a GridLayoutManager list that mixes full-span rows (folder or date headers) with
 * cells: leftEdge and rightEdge pixels at the sides of every row, spacing pixels between cells of
 * a row and below every cell. Cells of a row keep the same width.
 */
public class GridSpacingDecoration2 extends RecyclerView.ItemDecoration {
    private final int leftEdge;
    private final int rightEdge;
    private final int spacing;

    public GridSpacingDecoration2(int leftEdge, int rightEdge, int spacing) {
        this.leftEdge = leftEdge;
        this.rightEdge = rightEdge;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || !(parent.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = manager.getSpanCount();
        GridLayoutManager.SpanSizeLookup lookup = manager.getSpanSizeLookup();
        int spanSize = lookup.getSpanSize(position);
        if (spanSize >= spanCount) {
            // full-span row: side edges only
            outRect.left = leftEdge;
            outRect.right = rightEdge;
            return;
        }
        int column = lookup.getSpanIndex(position, spanCount);
        // each cell gives up (leftEdge + rightEdge + (spanCount - 1) * spacing) / spanCount in all,
        // so that every cell of the row has the same width
        int total = leftEdge + rightEdge + (spanCount - 1) * spacing;
        outRect.left = leftEdge + column * spacing - column * total / spanCount;
        outRect.right = (column + 1) * total / spanCount - leftEdge - column * spacing;
        outRect.bottom = spacing;
    }
}
