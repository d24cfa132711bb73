package app.transfer;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a grid of equal cells: leftEdge and rightEdge pixels at the sides,
 * horizontalSpacing between the cells of a row, verticalSpacing between rows and topEdge above
 * the first row. Cells keep the same width.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int leftEdge;
    private final int rightEdge;
    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final int topEdge;

    public SpacingItemDecoration(int leftEdge, int rightEdge, int horizontalSpacing, int verticalSpacing, int topEdge) {
        this.leftEdge = leftEdge;
        this.rightEdge = rightEdge;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.topEdge = topEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = parent.getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        int column = position % spanCount;
        // each cell gives up (leftEdge + rightEdge + (spanCount - 1) * horizontalSpacing) / spanCount in all,
        // so that every cell of the row has the same width
        int total = leftEdge + rightEdge + (spanCount - 1) * horizontalSpacing;
        outRect.left = leftEdge + column * horizontalSpacing - column * total / spanCount;
        outRect.right = (column + 1) * total / spanCount - leftEdge - column * horizontalSpacing;
        outRect.top = position < spanCount ? topEdge : 0;
        outRect.bottom = verticalSpacing;
    }
}
