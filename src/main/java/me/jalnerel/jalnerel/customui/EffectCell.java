/*
 * Binds one effect row in a swipeable list. The cell shows an Animation, BasicAnimation or
 * SimpleScene through a SceneView, marks the favourite or default state on one icon button, and
 * paints a palette gradient behind the current effect. Taps on the cell and its action buttons,
 * long presses and swipe events become calls on an EffectCellDelegate, each carrying the row
 * position stored by the last bindSelf. Each tap is reported before the swipe layout closes with
 * animation. With a null delegate, taps only close the swipe.
 */
package me.jalnerel.jalnerel.customui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.BasicAnimation;
import me.jalnerel.jalnerel.models.Palette;
import me.jalnerel.jalnerel.models.SimpleScene;
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO;

public class EffectCell extends RecyclerView.ViewHolder implements SwipeLayout.SwipeListener {

    /**
     * Each callback receives the position stored at the last bindSelf call, not a live adapter
     * position.
     */
    public interface EffectCellDelegate {

        void effectPressed(int position);

        void effectMoreButtonPressed(int position);

        void effectDeleteButtonPressed(int position);

        void effectEditButtonPressed(int position);

        void effectRenameButtonPressed(int position);

        void effectToggleFav(int position);

        void effectBeganSwipe(int position);

        void effectFinishSwipe(int position);

        void effectFinishedClose(int position);
    }

    /**
     * Set in bindSelf and read by every click and swipe callback; before the first bind it is 0.
     */
    private int position;

    private final EffectCellDelegate delegate;

    // VIEWS BEGIN HERE

    public SwipeLayout swipeLayout;

    private ConstraintLayout cellLayout;

    public SceneView sceneView;

    private ImageView favButton;

    private View deleteButton;

    private View moreButton;

    private View editButton;

    private View renameButton;

    private RelativeLayout backgroundBorder;

    // VIEWS END HERE

    public EffectCell(View itemView, EffectCellDelegate delegate) {
        super(itemView);

        this.delegate = delegate;

        swipeLayout = itemView.findViewById(R.id.swipeLayout);

        cellLayout = itemView.findViewById(R.id.cellLayout);

        sceneView = itemView.findViewById(R.id.sceneView);

        // favButton, moreButton and renameButton are null-checked below because a layout may leave
        // them out. deleteButton and editButton are used without a check, so the layout has to
        // contain both.
        deleteButton = itemView.findViewById(R.id.deleteButton);

        moreButton = itemView.findViewById(R.id.moreButton);

        editButton = itemView.findViewById(R.id.editButton);

        renameButton = itemView.findViewById(R.id.renameSceneButton);

        favButton = itemView.findViewById(R.id.favButton);

        swipeLayout.setSwipeListener(this);

        cellLayout.setOnClickListener(v -> {
            if (delegate != null) delegate.effectPressed(position);

            swipeLayout.close(true);
        });

        if (favButton != null) {
            favButton.setOnClickListener(v -> {
                if (delegate != null) delegate.effectToggleFav(position);

                swipeLayout.close(true);
            });
        }

        deleteButton.setOnClickListener(v -> {
            if (delegate != null) delegate.effectDeleteButtonPressed(position);

            swipeLayout.close(true);
        });

        if (moreButton != null) {
            moreButton.setOnClickListener(v -> {
                if (delegate != null) delegate.effectMoreButtonPressed(position);

                swipeLayout.close(true);
            });
        }

        editButton.setOnClickListener(v -> {
            if (delegate != null) delegate.effectEditButtonPressed(position);

            swipeLayout.close(true);
        });

        if (renameButton != null) {
            renameButton.setOnClickListener(v -> {
                if (delegate != null) delegate.effectRenameButtonPressed(position);

                swipeLayout.close(true);
            });
        }

        // When drag is unlocked, the long press calls onStartOpen itself so the delegate hears
        // effectBeganSwipe before the animated open. Returning true consumes the press in both
        // cases, so a locked cell does not turn a long press into a click.
        cellLayout.setOnLongClickListener(v -> {
            if (!swipeLayout.isDragLocked()) {
                onStartOpen(swipeLayout);

                swipeLayout.open(true);
            }

            return true;
        });
    }

    public void close() {
        // Does nothing when no swipe layout was found in the item view.
        if (swipeLayout != null) swipeLayout.close(true);
    }

    /**
     * accessory must not be null; it is read before anything else. Any item type other than
     * Animation, BasicAnimation or SimpleScene throws.
     */
    public void bindSelf(int position, boolean isLongPressable, Object item, boolean isCurrentAnimation, boolean isDefault, Accessory accessory) {
        boolean isSL = accessory.isSmarterPartnerProduct();
        this.position = position;

        // A cell that is not long-pressable cannot be swiped open, and this also makes the
        // long-press handler do nothing.
        swipeLayout.setLockDrag(!isLongPressable);

        // When long-pressable, isDefault picks the green or normal swipe background, and the heart
        // icon set further down replaces the fav button image. Otherwise the fav button works as a
        // round checkbox: checked for the default and a grey circle for the rest. The tint is
        // removed so the drawable's own colours show.
        if (isDefault) {
            if (isLongPressable) {
                swipeLayout.setBackgroundResource(R.drawable.cell_dashboard_scene_background_green);
            } else {
                favButton.setImageTintList(null);
                favButton.setImageResource(R.drawable.checkbox_round_checked);
            }
        } else {
            if (isLongPressable) {
                swipeLayout.setBackgroundResource(R.drawable.cell_dashboard_scene_background_normal);
            } else {
                favButton.setImageTintList(null);
                favButton.setImageResource(R.drawable.circle_medium_grey_stroke);
            }
        }

        // Every branch sets the typeface to 1 for the current effect and 0 otherwise. The
        // sceneBackground view gets a gradient only for the current effect and is cleared in every
        // other case, so a recycled cell does not keep an old gradient.
        if (item instanceof Animation) {
            Animation animation = (Animation) item;

            sceneView.setAnimation(animation, accessory);

            sceneView.setEffectNameTextTypeFace((isCurrentAnimation ? 1 : 0));
            if (isLongPressable) {
                if (animation.isFav()) {
                    favButton.setImageResource(R.drawable.ic_heart_fill);
                } else {
                    favButton.setImageResource(R.drawable.ic_heart);
                }
            }
            if (isCurrentAnimation) {
                GradientDrawable gd = new GradientDrawable();
                Palette palette = animation.getPalette();
                // With no palette sceneBackground is cleared and the method returns early.
                if (palette == null) {
                    itemView.findViewById(R.id.sceneBackground).setBackground(null);
                    return;
                }
                int[] coloursArray = palette.getColoursArray();
                // GradientDrawable needs at least two colours for a gradient, so a one-colour
                // palette becomes a solid fill. For example, a three-colour palette runs from
                // bottom-right to top-left across a rectangle with 12 dp rounded corners.
                if (coloursArray.length == 1) {
                    gd.setColor(coloursArray[0]);
                } else {
                    gd.setColors(coloursArray);
                }
                gd.setOrientation(GradientDrawable.Orientation.BR_TL);
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(Helpers.INSTANCE.dpToPxDecimal(12));
                itemView.findViewById(R.id.sceneBackground).setBackground(gd);
            } else {
                itemView.findViewById(R.id.sceneBackground).setBackground(null);
            }
        } else if (item instanceof BasicAnimation) {
            BasicAnimation basicAnimation = (BasicAnimation) item;
            // BasicAnimation rows set isOneFill to true and SimpleScene rows set it to false; the
            // Animation branch does not touch it.
            sceneView.isOneFill = true;
            if (isLongPressable) {

                if (basicAnimation.isFav()) {
                    favButton.setImageResource(R.drawable.ic_heart_fill);
                } else {
                    favButton.setImageResource(R.drawable.ic_heart);
                }
            }
            sceneView.setEffectImageDrawable(basicAnimation.getDrawable());

            // An IllegalStateException from setAnimation is swallowed, so the name, the typeface
            // and the background below are still applied.
            try {
                sceneView.setAnimation(basicAnimation.getAnimation(), accessory);
            } catch (IllegalStateException e) {

            }

            sceneView.setEffectNameText(basicAnimation.getName());

            sceneView.setEffectNameTextTypeFace((isCurrentAnimation ? 1 : 0));
            if (isCurrentAnimation) {
                GradientDrawable gd = new GradientDrawable();
                Palette palette = basicAnimation.getPalette();
                if (palette == null) {
                    itemView.findViewById(R.id.sceneBackground).setBackground(null);
                    return;
                }
                // Only the palette's first colour is used, so this background is a solid fill even
                // when the palette holds several colours.
                gd.setColor(palette.getColoursArray()[0]);
                gd.setOrientation(GradientDrawable.Orientation.BR_TL);
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(Helpers.INSTANCE.dpToPxDecimal(12));
                itemView.findViewById(R.id.sceneBackground).setBackground(gd);
            } else {
                itemView.findViewById(R.id.sceneBackground).setBackground(null);
            }
        } else if (item instanceof SimpleScene) {
            SimpleScene simpleScene = (SimpleScene) item;
            sceneView.isOneFill = false;
            if (isLongPressable) {

                if (simpleScene.isFavorite()) {
                    favButton.setImageResource(R.drawable.ic_heart_fill);
                } else {
                    favButton.setImageResource(R.drawable.ic_heart);
                }
            }
            sceneView.setEffectImageDrawable(simpleScene.getDrawable(isSL));

            try {
                // A team default gets the ic_secretlab_magrgb drawable plus a logo chosen by exact
                // name; a team default whose name matches neither case gets no scene set here. A
                // custom default gets the same first drawable and -1 as the second. Any other
                // scene is set plainly, using the accessory's isSL flag.
                boolean isSLTeamSceneDefault = SimpleSceneDAO.INSTANCE.simpleSceneIsTeamSecretLabsDefault(simpleScene.getSceneId(), simpleScene.getName());
                if (isSLTeamSceneDefault) {
                    // check if its Cloud9 or Team Liquid
                    switch (simpleScene.getName()) {
                        case "Cloud9":
                            sceneView.setCustomSimpleScene(simpleScene, R.drawable.ic_secretlab_magrgb, R.drawable.ic_secretlabs_cloud9);
                            break;
                        case "Team Liquid":
                            sceneView.setCustomSimpleScene(simpleScene, R.drawable.ic_secretlab_magrgb, R.drawable.ic_secretlabs_team_liquid);
                            break;
                    }
                } else if (SimpleSceneDAO.INSTANCE.simpleSceneIsCustomSecretLabsDefault(simpleScene.getSceneId(), simpleScene.getName())) {
                    sceneView.setCustomSimpleScene(simpleScene, R.drawable.ic_secretlab_magrgb, -1);
                } else {
                    sceneView.setSimpleScene(simpleScene, isSL);
                }
            } catch (IllegalStateException e) {

            }

            // A null or empty name falls back to the scene string plus the id; for example, id 4
            // gives that string followed by " 4".
            if (simpleScene.getName() != null && !simpleScene.getName().isEmpty()) {
                sceneView.setEffectNameText(simpleScene.getName());
            } else {
                sceneView.setEffectNameText(itemView.getContext().getString(R.string.scene) + " " + simpleScene.getSceneId());
            }

            sceneView.setEffectNameTextTypeFace((isCurrentAnimation ? 1 : 0));
            if (isCurrentAnimation) {
                JalnerelLog.d("SMess", "Gradient for current animation " + simpleScene.getName());
                // Follows the same gradient rule as the Animation branch; the log lines only
                // record which branch ran for each name.
                Palette palette = simpleScene.getPalette();
                if (palette == null) {
                    itemView.findViewById(R.id.sceneBackground).setBackground(null);
                    return;
                }
                int[] coloursArray = palette.getColoursArray();
                GradientDrawable gd = new GradientDrawable();
                gd.setOrientation(GradientDrawable.Orientation.BR_TL);
                if (coloursArray.length == 1) {
                    gd.setColor(coloursArray[0]);
                } else {
                    gd.setColors(coloursArray);
                }
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(Helpers.INSTANCE.dpToPxDecimal(12));
                itemView.findViewById(R.id.sceneBackground).setBackground(gd);
            } else {
                JalnerelLog.d("SMess", "Not current animation " + simpleScene.getName());
                itemView.findViewById(R.id.sceneBackground).setBackground(null);
            }
        } else {
            // Reached for any other type, after the drag lock and the icon state above have
            // already been applied to the cell.
            throw new IllegalArgumentException("Object passed in is not an instance of Animation or BasicAnimation");
        }
    }

    public void setTextColor(int color) {
        sceneView.setEffectNameTextColor(color);
    }

    //region: Swipe Layout
    @Override
    public void onStartOpen(SwipeLayout layout) {
        // Also called directly by the long-press handler.
        if (delegate != null) delegate.effectBeganSwipe(position);
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        if (delegate != null) delegate.effectFinishSwipe(position);
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
        // effectFinishedClose fires when closing starts, not when it ends; onClose below does
        // nothing.
        if (delegate != null) delegate.effectFinishedClose(position);
    }

    @Override
    public void onClose(SwipeLayout layout) {

    }

    @Override
    public void onSlide(SwipeLayout view, float slideOffset) {

    }
    //endregion
}
