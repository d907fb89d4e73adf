/*
 * Builds and positions an anchored popup whose content depends on a type code chosen at
 * construction: a row or list of action items, a numeric seek bar for line width, opacity or font
 * size, a color picker with preset and recent swatches, or a grid of page backgrounds. The
 * constructor inflates the layout for the type. addActionItem then inflates one view per item and
 * wires its clicks, seek bar and color wheel to the listener interfaces the caller registered. The
 * init and set methods that touch the seek bar, color picker or page buttons must come after the
 * matching item is added, since those views are found only there. show computes a screen position
 * beside the anchor, shrinks the scroller when space is short, and refreshes the recent-color row;
 * action clicks set mDidAction before dismissing, so onDismiss reports only dismissals not caused
 * by an action.
 */
package com.seldetor.ui.view.quickaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldetor.model.BaseAnnotation;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ColorPicker.OnColorChangedListener;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window that shows a list of actions as icons and text.
 *
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	/**
	 * Obtained in the constructor from the context before setRootViewId runs; setRootViewId and
	 * addActionItem both inflate through it.
	 */
	private LayoutInflater mInflater;
	/**
	 * Container of item views and separators; views are inserted at mInsertPos, so their order
	 * matches the order of addActionItem calls.
	 */
	private ViewGroup mTrack;
	/**
	 * Holds the scroller for every type except TYPE_ANNOTATION; show shrinks its height when the
	 * popup does not fit.
	 */
	private ScrollView mScrollerLine;
	/**
	 * Horizontal scroller, set only for TYPE_ANNOTATION; the other types leave it null.
	 */
	private HorizontalScrollView mScroller;
	private OnActionItemClickListener mItemClickListener;
	/**
	 * Receives seek bar positions and preset values for the width, opacity and font-size types.
	 */
	private onActionSeekbarListener mWidthlineListener;
	private onActionDeleteListener mDeleteLineListener;
	private onActionSetColorLineListener mSetColorLineListener;
	private onActionSetNoColorListener mSetNoColorListener;
	private onActionPageBlankListener mPageBlankListener;
	
	private ColorPicker colorPicker;
	/**
	 * Row holding the four recent swatches; invalidateRecentColors hides it when there is no first
	 * recent color.
	 */
	private View recentColor;
	private ImageButton redColor, coralColor, goldColor, chocolateColor, 
	grayColor, blackColor, whiteColor, nonColor, recentColor_1, recentColor_2,
	recentColor_3, recentColor_4;
	private TextView Min, Midle, Midler, Max;
	/**
	 * The one seek bar shared by the width, opacity and font-size types; it stays null until
	 * addActionItem runs for one of them.
	 */
	private SeekBar widthLine;
	private Button deletebt, cancelbt;
	/**
	 * Items in the order added; an item's index here is the pos passed to listeners and used for
	 * the sticky check.
	 */
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();

	/**
	 * Measured width cached by the first show; later calls reuse it instead of measuring the width
	 * again.
	 */
	private int rootWidth = 0;
	/**
	 * Set when a click performs an action and dismisses; show resets it, and onDismiss uses it to
	 * skip reporting.
	 */
	private boolean mDidAction;
	/**
	 * Count of items added, used as each new item's index; unlike mInsertPos it ignores
	 * separators.
	 */
	private int mChildPos;
	/**
	 * Next insertion index in mTrack; it advances for each item and each separator, e.g. after
	 * three annotation items it is 5 (three items, two separators).
	 */
	private int mInsertPos;
	/**
	 * Key, together with colorTypeBackground, for the recent colors read from AppPreferences.
	 */
	private BaseAnnotation.Type currentType = BaseAnnotation.Type.Unknown;
	
	/**
	 * Whether the color picker edits a background color; passed to the recent-color lookups and to
	 * the no-color listener.
	 */
	private boolean colorTypeBackground;
	/**
	 * Below zero, width position p is shown as p + 1; at zero or above, position 0 shows this
	 * value and other positions show themselves. Only the width type resets it to -1 in
	 * addActionItem; other types keep 0 unless enableZeroSeekbar changes it.
	 */
	private float zeroSeekbarValue;
	/**
	 * One of the TYPE_, ACTION_PAGE, NEW_PAGE_MANAGER or SELECT_ALL codes below; fixed at
	 * construction.
	 */
	private int mType;
	/**
	 * Caller's listener, reached only through onDismiss.
	 */
	private OnDismissListener mDismissListener;
	private ImageButton blankPage, squareButton, squareLanscapeButton,
			ruledButton, ruledLanscapButton, musicalButton, musicalLanscapButton;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	/**
	 * Type codes for the constructor; each picks the root layout, the scroller class and the item
	 * layout used by addActionItem.
	 */
	public static final int TYPE_ANNOTATION = 0;
	public static final int TYPE_STYLE_LINE = 1;
	public static final int TYPE_WIDTH_LINE = 2;
	public static final int TYPE_OPACITY_LINE = 3;
	public static final int TYPE_DELETE_LINE = 4;
	public static final int TYPE_COLOR_LINE = 5;
	public static final int TYPE_FONT_SIZE = 6;
	public static final int ACTION_PAGE = 7;
	public static final int NEW_PAGE_MANAGER = 8;
	public static final int SELECT_ALL = 10;

	/**
	 * Constructor for default vertical layout
	 * 
	 * @param context
	 *            Context
	 */
	public QuickAction(Context context) {
		// Defaults to the horizontal action-row type.
		this(context, TYPE_ANNOTATION);
	}

	public QuickAction(Context context, int type) {
		super(context);
		// Assigned before setRootViewId, which casts the scroller according to it.
		mType = type;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only TYPE_ANNOTATION and SELECT_ALL get their own layouts; every other listed code
		// shares the line layout, and a code not listed inflates nothing here.
		switch (mType) {
		case TYPE_ANNOTATION:
			setRootViewId(R.layout.quick_action);
			break;
		case TYPE_STYLE_LINE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case TYPE_WIDTH_LINE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case TYPE_OPACITY_LINE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case TYPE_DELETE_LINE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case TYPE_COLOR_LINE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case TYPE_FONT_SIZE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case ACTION_PAGE:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case NEW_PAGE_MANAGER:
			setRootViewId(R.layout.quick_action_annot_line);
			break;
		case SELECT_ALL:
			setRootViewId(R.layout.quick_action_popup);
			break;
		}
		mChildPos = 0;
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setCurrentType(BaseAnnotation.Type type) {
		this.currentType = type;
	}

	/**
	 * Set root view.
	 * 
	 * @param id
	 *            Layout resource id
	 */
	public void setRootViewId(int id) {
		// Inflated with no parent; the layout must contain views with the ids tracks and scroller,
		// since both are looked up unconditionally.
		mRootView = mInflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

		View v = mRootView.findViewById(R.id.scroller);
		// The shadow background follows the theme preference: the dark drawable only when it
		// equals Dark, the light one otherwise.
		v.setBackgroundResource(AppPreferences.INSTANCE.
				getThemeView().equals("Dark") ? R.drawable.shadow_popup_dark :
				R.drawable.shadow_popup_light);
		// The scroller's class differs by type: a HorizontalScrollView for the annotation row, a
		// ScrollView for the others; show later reads whichever field matches the type.
		switch (mType) {
		case TYPE_ANNOTATION:
			mScroller = (HorizontalScrollView) v;
			break;

		case TYPE_STYLE_LINE:
			mScrollerLine = (ScrollView) v;
			break;

		case TYPE_WIDTH_LINE:
			mScrollerLine = (ScrollView) v;
			break;

		case TYPE_OPACITY_LINE:
			mScrollerLine = (ScrollView) v;
			break;

		case TYPE_DELETE_LINE:
			mScrollerLine = (ScrollView) v;
			break;

		case TYPE_COLOR_LINE:
			mScrollerLine = (ScrollView) v;
			break;

		case TYPE_FONT_SIZE:
			mScrollerLine = (ScrollView) v;
			break;

		case ACTION_PAGE:
			mScrollerLine = (ScrollView) v;
			break;

		case NEW_PAGE_MANAGER:
			mScrollerLine = (ScrollView) v;
			break;
			
		case SELECT_ALL:
			mScrollerLine = (ScrollView) v;
			break;
		}

		mRootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// Replaces the window content, so calling this again drops items already added to the old
		// track.
		mWindow.setContentView(mRootView);
	}

	/**
	 * Set before showing a color picker, since invalidateRecentColors and clickerColor read it.
	 */
	public void setColorTypeBackground(boolean colorTypeBackground) {
		this.colorTypeBackground = colorTypeBackground;
	}

	/**
	 * Set listener for action item clicked.
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Set listener for onProgressChanged.
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnActionSeekbarListencer(onActionSeekbarListener listener) {
		mWidthlineListener = listener;
	}

	/**
	 * Set listener Delete Line
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnActionDeleteListener(onActionDeleteListener listener) {
		mDeleteLineListener = listener;
	}

	/**
	 * Set listener Set Color
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnActionSetColorListener(
			onActionSetColorLineListener listener) {
		mSetColorLineListener = listener;
	}

	/**
	 * 
	 * @param listener {@link onActionSetNoColorListener}
	 */
	public void setOnActionSetNoColorListener(
			onActionSetNoColorListener listener) {
		mSetNoColorListener = listener;
	}
	
	public void setOnActionPageBlankListener(onActionPageBlankListener listener) {
		mPageBlankListener = listener;
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		// Stored first so that getActionItem(pos) is valid when the click handlers below run.
		actionItems.add(action);

		String title = action.getTitle();
		View container = null;

		// Each type inflates its own item view and caches the controls it needs in fields; because
		// those fields are overwritten, only the last seek bar, color or page item added stays
		// reachable through them.
		switch (mType) {
		case TYPE_ANNOTATION:
			container = mInflater.inflate(R.layout.quick_action_item, null);
			break;

		case TYPE_STYLE_LINE:
			container = mInflater.inflate(R.layout.quick_action_item_annot_line, null);
			break;

		case TYPE_WIDTH_LINE:
			container = mInflater.inflate(R.layout.quick_action_item_width_line, null);
			Min = (TextView) container.findViewById(R.id.thinkness_point_min);
			Midle = (TextView) container.findViewById(R.id.thinkness_point_midle);
			Midler = (TextView) container.findViewById(R.id.thinkness_point_midler);
			Max = (TextView) container.findViewById(R.id.thinkness_point_max);
			/**
			 * create functions to change the thinkness for the above textviews.
			 */
			initThinkOpacity();
			widthLine = (SeekBar) container.findViewById(R.id.id_width_line);
			// Width positions 0 to 10; enableZeroSeekbar may raise the maximum to 11.
			widthLine.setMax(10);
			// Negative means no zero step, so position p is shown as p + 1.
			zeroSeekbarValue = -1;
			break;
		case TYPE_OPACITY_LINE:
			container = mInflater.inflate(R.layout.quick_action_item_width_line, null);
			Min = (TextView) container.findViewById(R.id.thinkness_point_min);
			Midle = (TextView) container.findViewById(R.id.thinkness_point_midle);
			Midler = (TextView) container.findViewById(R.id.thinkness_point_midler);
			Max = (TextView) container.findViewById(R.id.thinkness_point_max);
			/**
			 * create functions to change the thinkness for the above textviews.
			 */
			initThinkOpacity();
			widthLine = (SeekBar) container.findViewById(R.id.id_width_line);
			// Opacity positions 0 to 100, matching the OpacityListener presets.
			widthLine.setMax(100);
			break;

		case TYPE_DELETE_LINE:
			break;

		case TYPE_COLOR_LINE:
			container = mInflater.inflate(R.layout.quick_action_color_picker, null);
			redColor = (ImageButton) container.findViewById(R.id.red);
			coralColor = (ImageButton) container.findViewById(R.id.coral);
			goldColor = (ImageButton) container.findViewById(R.id.gold);
			chocolateColor = (ImageButton) container.findViewById(R.id.chocolate);
			grayColor = (ImageButton) container.findViewById(R.id.gray);
			blackColor = (ImageButton) container.findViewById(R.id.black);
			whiteColor = (ImageButton) container.findViewById(R.id.white);
			nonColor = (ImageButton) container.findViewById(R.id.noncolor);
			recentColor = container.findViewById(R.id.recent_color);
			recentColor_1 = (ImageButton) container.findViewById(R.id.recent_1);
			recentColor_2 = (ImageButton) container.findViewById(R.id.recent_2);
			recentColor_3 = (ImageButton) container.findViewById(R.id.recent_3);
			recentColor_4 = (ImageButton) container.findViewById(R.id.recent_4);
			colorPicker = (ColorPicker) container.findViewById(R.id.picker);
			colorPicker.addSaturationBar((SaturationBar) container.findViewById(R.id.picker_bar_saturation));
			colorPicker.addValueBar((ValueBar) container.findViewById(R.id.picker_bar_value));
			// One listener serves all swatches and tells them apart by view id.
			clickerColor clickerListener = new clickerColor();
			redColor.setOnClickListener(clickerListener);
			coralColor.setOnClickListener(clickerListener);
			goldColor.setOnClickListener(clickerListener);
			chocolateColor.setOnClickListener(clickerListener);
			grayColor.setOnClickListener(clickerListener);
			blackColor.setOnClickListener(clickerListener);
			whiteColor.setOnClickListener(clickerListener);
			nonColor.setOnClickListener(clickerListener);
			recentColor_1.setOnClickListener(clickerListener);
			recentColor_2.setOnClickListener(clickerListener);
			recentColor_3.setOnClickListener(clickerListener);
			recentColor_4.setOnClickListener(clickerListener);
			break;

		case TYPE_FONT_SIZE:
			container = mInflater.inflate(R.layout.quick_action_item_width_line, null);
			Min = (TextView) container.findViewById(R.id.thinkness_point_min);
			Midle = (TextView) container.findViewById(R.id.thinkness_point_midle);
			Midler = (TextView) container.findViewById(R.id.thinkness_point_midler);
			Max = (TextView) container.findViewById(R.id.thinkness_point_max);
			/**
			 * create functions to change the thinkness for the above textviews.
			 */
			initThinkOpacity();
			widthLine = (SeekBar) container.findViewById(R.id.id_width_line);
			// Font-size positions 0 to 100; the FontSizeListener presets fall at 12 to 15.
			widthLine.setMax(100);
			break;

		case ACTION_PAGE:
			container = mInflater.inflate(R.layout.quick_action_item_annot_line, null);
			break;

		case NEW_PAGE_MANAGER:
			container = mInflater.inflate(R.layout.page_manager_item, null);
			blankPage = (ImageButton) container.findViewById(R.id.blank_page);
			squareButton = (ImageButton) container.findViewById(R.id.squared_paper_w);
			squareLanscapeButton = (ImageButton) container.findViewById(R.id.squared_paper_landscape_w);
			ruledButton = (ImageButton) container.findViewById(R.id.ruled_paper_w);
			ruledLanscapButton = (ImageButton) container.findViewById(R.id.ruled_paper_landscape_w);
			musicalButton = (ImageButton) container.findViewById(R.id.musical_paper_w);
			musicalLanscapButton = (ImageButton) container.findViewById(R.id.musical_paper_landscape_w);
			// Each page button gets its own listener instance; all of them behave alike and switch
			// on the view id.
			blankPage.setOnClickListener(new clickerNewPage());
			squareButton.setOnClickListener(new clickerNewPage());
			squareLanscapeButton.setOnClickListener(new clickerNewPage());
			ruledButton.setOnClickListener(new clickerNewPage());
			ruledLanscapButton.setOnClickListener(new clickerNewPage());
			musicalButton.setOnClickListener(new clickerNewPage());
			musicalLanscapButton.setOnClickListener(new clickerNewPage());
			break;
			
		case SELECT_ALL:
			// The select-all title is white under the Dark theme and black otherwise.
			container = mInflater.inflate(R.layout.popup_menu_select, null);
			((TextView)container.findViewById(R.id.tv_title)).setTextColor(
					mContext.getResources().getColor(AppPreferences.INSTANCE.getThemeView()
							.equals("Dark") ? R.color.white : R.color.black));
			break;
		}

		// The text view is also used by the seek bar listener below as the numeric label.
		TextView text = (TextView) container.findViewById(R.id.tv_title);
		ImageView img = (ImageView) container.findViewById(R.id.tv_icon);

		// Title and icon are applied only for the annotation, style line, action page and
		// select-all types; a null title hides the text, and a null icon hides the image.
		if (mType != TYPE_WIDTH_LINE && mType != TYPE_OPACITY_LINE && mType != TYPE_DELETE_LINE && mType != TYPE_COLOR_LINE && mType != NEW_PAGE_MANAGER && mType != TYPE_FONT_SIZE) {
			if (title != null) {
				text.setText(title);
			} else {
				text.setVisibility(View.GONE);
			}
			if (img != null) {
				Drawable drawable = action.getIcon();
				if (drawable != null) {
					img.setBackgroundDrawable(drawable);
				} else {
					img.setVisibility(View.GONE);
				}
			}
		}

		// Captured per item so each click handler reports its own index and id, not the counters'
		// later values.
		final int pos = mChildPos;
		final int actionId = action.getActionId();

		container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener
							.onItemClick(QuickAction.this, pos, actionId);
				}
				// Sticky items keep the popup open; otherwise mDidAction is set before dismiss so
				// onDismiss does not report this as a plain dismissal.
				if (!getActionItem(pos).isSticky()) {
					mDidAction = true;
					dismiss();
				}
			}
		});

		// Registered for the three seek bar types, on the bar found in this item.
		if ((mType == TYPE_WIDTH_LINE || mType == TYPE_OPACITY_LINE || mType == TYPE_FONT_SIZE) && this.widthLine != null) {
			widthLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// The label update and the report both need a registered seek bar listener;
					// with none, moving the bar changes nothing here.
					if (mWidthlineListener != null) {
						if (mType == TYPE_WIDTH_LINE) {
							// Example: without a zero step, position 3 shows 4. With
							// zeroSeekbarValue 0.5, position 0 shows 0.5 and position 3 shows 3;
							// with 2.0, position 0 shows 2, since a whole value is printed without
							// a decimal.
							if (zeroSeekbarValue < 0) {
								text.setText(String.valueOf(progress + 1));
							} else {
								if (progress == 0) {
									if (zeroSeekbarValue == Math
											.round(zeroSeekbarValue)) {
										text.setText("" + (int) zeroSeekbarValue);
									} else {
										text.setText("" + zeroSeekbarValue);
									}
								} else {
									text.setText("" + progress);
								}
							}
						} else if (mType == TYPE_OPACITY_LINE) {
							text.setText(String.valueOf(progress));
						} else if (mType == TYPE_FONT_SIZE) {
							text.setText(String.valueOf(progress));
						}
						// Reports the raw bar position, not the label text.
						mWidthlineListener.onProgressChanged(progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		if (mType == TYPE_DELETE_LINE) {
			deletebt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDeleteLineListener != null) {
						mDeleteLineListener.onClickDelete(true);
					}
					if (!getActionItem(pos).isSticky()) {
						mDidAction = true;
						dismiss();
					}
				}
			});
			cancelbt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDeleteLineListener != null) {
						mDeleteLineListener.onClickDelete(false);
					}
					if (!getActionItem(pos).isSticky()) {
						mDidAction = true;
						dismiss();
					}
				}
			});
		}

		// Every change on the wheel is forwarded to mSetColorLineListener; clickerColor also calls
		// this listener after a swatch click.
		if (mType == TYPE_COLOR_LINE) {
			colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
				@Override
				public void onColorChanged(int color) {
					if (mSetColorLineListener != null) {
						mSetColorLineListener.onSetColor(color);
					}
				}
			});
		}
		
		// Makes the whole item view take clicks and focus, not only its child views.
		container.setFocusable(true);
		container.setClickable(true);

		// There is no separator before the first item. Later items get one first for the
		// annotation row (a vertical bar) and for the style line, action page and select-all lists
		// (horizontal lines).
		if (mChildPos != 0) {
			if (mType == TYPE_ANNOTATION) {
				View separator = mInflater.inflate(
						R.layout.quick_action_separator, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				separator.setLayoutParams(params);
				separator.setPadding(5, 0, 5, 0);

				// Inserted at the current position and counted in mInsertPos, so the item lands
				// after it.
				mTrack.addView(separator, mInsertPos);

				mInsertPos++;
			} else if(mType == TYPE_STYLE_LINE || mType == ACTION_PAGE) {
				View separator = mInflater.inflate(
						R.layout.quick_action_separator_line, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				separator.setLayoutParams(params);
				separator.setPadding(0, 5, 0, 5);

				mTrack.addView(separator, mInsertPos);
				mInsertPos++;
			}
			else if(mType == SELECT_ALL) {
				View separator = mInflater.inflate(
						R.layout.quick_action_separator_line, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				separator.setLayoutParams(params);

				mTrack.addView(separator, mInsertPos);
				mInsertPos++;
			}
		}

		mTrack.addView(container, mInsertPos);

		// mChildPos counts items only, while mInsertPos also counts the separator, which keeps the
		// next insert after this item.
		mChildPos++;
		mInsertPos++;
	}

	/**
	 * Acts only on a style-line list whose track holds exactly nine children. With five items and
	 * their four separators, children 7 and 8 are the last separator and the fifth item. Other
	 * counts or types are ignored.
	 */
	public void toggleCloudyOption(boolean enabled) {
		if (mType == TYPE_STYLE_LINE) {
			if (enabled && mTrack.getChildCount() == 9) {
				mTrack.getChildAt(7).setVisibility(View.VISIBLE);
				mTrack.getChildAt(8).setVisibility(View.VISIBLE);
			} else if (!enabled && mTrack.getChildCount() == 9) {
				mTrack.getChildAt(8).setVisibility(View.GONE);
				mTrack.getChildAt(7).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * initialize the text in thinkness and opacity.
	 */
	private void initThinkOpacity() {
		// Labels and preset listeners depend on the type; all three branches use the four label
		// views that addActionItem finds just before calling this.
		if (mType == TYPE_WIDTH_LINE) {
			Min.setText(mContext.getString(R.string.thinkness_point_min));
			Midle.setText(mContext.getString(R.string.thinkness_point_midle));
			Midler.setText(mContext.getString(R.string.thinkness_point_midder));
			Max.setText(mContext.getString(R.string.thinkness_point_max));
			Min.setOnClickListener(new ThinknessListener());
			Midle.setOnClickListener(new ThinknessListener());
			Midler.setOnClickListener(new ThinknessListener());
			Max.setOnClickListener(new ThinknessListener());
		} else if (mType == TYPE_OPACITY_LINE) {
			Min.setText(mContext.getString(R.string.opacity_point_min));
			Midle.setText(mContext.getString(R.string.opacity_point_midle));
			Midler.setText(mContext.getString(R.string.opacity_point_midder));
			Max.setText(mContext.getString(R.string.opacity_point_max));
			Min.setOnClickListener(new OpacityListener());
			Midle.setOnClickListener(new OpacityListener());
			Midler.setOnClickListener(new OpacityListener());
			Max.setOnClickListener(new OpacityListener());
		} else if (mType == TYPE_FONT_SIZE) {
			Min.setText(mContext.getString(R.string.font_size_point_min));
			Midle.setText(mContext.getString(R.string.font_size_point_midle));
			Midler.setText(mContext.getString(R.string.font_size_point_midder));
			Max.setText(mContext.getString(R.string.font_size_point_max));
			Min.setOnClickListener(new FontSizeListener());
			Midle.setOnClickListener(new FontSizeListener());
			Midler.setOnClickListener(new FontSizeListener());
			Max.setOnClickListener(new FontSizeListener());
		}
	}

	/*
	 * Click on a point - sets opacity to 0, 25, 50 or 100
	 */
	class OpacityListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Preset positions on the 0 to 100 opacity bar; a click from an unexpected id gives 0.
			int progress = 0;
			switch (v.getId()) {
			case R.id.thinkness_point_min:
				progress = 0;
				break;
			case R.id.thinkness_point_midle:
				progress = 25;
				break;
			case R.id.thinkness_point_midler:
				progress = 50;
				break;
			case R.id.thinkness_point_max:
				progress = 100;
				break;
			default:
				break;
			}
			// initWidth moves the shared bar, whose change listener updates the label; the preset
			// is also reported directly here.
			if (mWidthlineListener != null) {
				initWidth(progress);
				mWidthlineListener.onProgressChanged(progress);
			}
		}
	}

	/*
	 * Click on a point - sets font size to 12, 13, 14 or 15
	 */
	class FontSizeListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Presets 12 to 15 on the 0 to 100 bar.
			int progress = 12;
			switch (v.getId()) {
			case R.id.thinkness_point_min:
				progress = 12;
				break;

			case R.id.thinkness_point_midle:
				progress = 13;
				break;
			case R.id.thinkness_point_midler:
				progress = 14;
				break;
			case R.id.thinkness_point_max:
				progress = 15;
				break;
			default:
				break;
			}

			if (mWidthlineListener != null) {
				// zeroSeekbarValue keeps its default 0 for this type unless enableZeroSeekbar
				// changes it, so the bar normally moves to the preset itself; only a negative
				// value shifts it down by one. The reported value is always the preset.
				initWidth((zeroSeekbarValue < 0) ? progress - 1 : progress);
				mWidthlineListener.onProgressChanged(progress);
			}
		}
	}

	// initialize the progress of the opacity line
	public void initOpacity(int mOpacity) {
		// Requires a seek bar item to be added first; the opacity, width and font-size setters all
		// move the same bar.
		this.widthLine.setProgress(mOpacity);
	}

	class ThinknessListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Presets 1, 3, 5 and 11 are width values; position below converts them to bar
			// positions.
			int progress = 1;
			switch (v.getId()) {
			case R.id.thinkness_point_min:
				progress = 1;
				break;

			case R.id.thinkness_point_midle:
				progress = 3;
				break;
			case R.id.thinkness_point_midler:
				progress = 5;
				break;
			case R.id.thinkness_point_max:
				progress = 11;
				break;
			default:
				break;
			}

			if (mWidthlineListener != null) {
				// Without a zero step, width w sits at position w - 1, e.g. the max preset 11 goes
				// to 10, the bar's end. With a zero step the bar's maximum is 11 and the width
				// equals the position.
				int position = (zeroSeekbarValue < 0) ? progress - 1 : progress;
				initWidth(position);
				// Like the bar's change listener, this reports the bar position, also when the
				// bar was already there.
				mWidthlineListener.onProgressChanged(position);
			}
		}
	}

	// initialize the progress of the thinkness line
	public void initWidth(int mWidth) {
		// The seek bar calls its change listener when the position changes, so the label updates
		// as well.
		this.widthLine.setProgress(mWidth);
	}

	// initialize the progress of the font size line
	public void initFontSize(int mFontsize) {
		this.widthLine.setProgress(mFontsize);
	}

	// initialize the current color selected.
	public void setCurrentColor(int currentColor) {
		// Requires the color item; the old center color is also the starting value clickerColor
		// uses before it switches on the clicked swatch.
		this.colorPicker.setOldCenterColor(currentColor);
		this.colorPicker.setColor(currentColor);
	}

	/**
	 * Clears every page button to transparent, then greys only the one with the given id; an id
	 * that matches none leaves them all cleared.
	 */
	public void setBackgroundPage(int id) {
		ruledButton.setBackgroundColor(0);
		ruledLanscapButton.setBackgroundColor(0);
		musicalButton.setBackgroundColor(0);
		musicalLanscapButton.setBackgroundColor(0);
		blankPage.setBackgroundColor(0);
		squareButton.setBackgroundColor(0);
		squareLanscapeButton.setBackgroundColor(0);

		if (id == R.id.ruled_paper_w)
			ruledButton.setBackgroundColor(mContext.getResources().getColor(
					R.color.grey));
		else if (id == R.id.ruled_paper_landscape_w)
			ruledLanscapButton.setBackgroundColor(mContext.getResources()
					.getColor(R.color.grey));
		else if (id == R.id.musical_paper_w)
			musicalButton.setBackgroundColor(mContext.getResources().getColor(
					R.color.grey));
		else if (id == R.id.musical_paper_landscape_w)
			musicalLanscapButton.setBackgroundColor(mContext.getResources()
					.getColor(R.color.grey));
		else if (id == R.id.blank_page)
			blankPage.setBackgroundColor(mContext.getResources().getColor(
					R.color.grey));
		else if (id == R.id.squared_paper_w)
			squareButton.setBackgroundColor(mContext.getResources().getColor(
					R.color.grey));
		else if (id == R.id.squared_paper_landscape_w)
			squareLanscapeButton.setBackgroundColor(mContext.getResources()
					.getColor(R.color.grey));
	}

	/**
	 * Starts from the picker's old center color, replaces it with a preset or recent color by
	 * clicked id, applies it to the wheel and forwards it through the wheel's listener.
	 */
	class clickerColor implements OnClickListener {
		@Override
		public void onClick(View v) {
			int colorView = colorPicker.getOldCenterColor();
			switch (v.getId()) {
			case R.id.red:
				colorView = mContext.getResources().getColor(R.color.red);
				break;
			case R.id.coral:
				colorView = mContext.getResources().getColor(R.color.coral);
				break;
			case R.id.gold:
				colorView = mContext.getResources().getColor(R.color.gold);
				break;
			case R.id.chocolate:
				colorView = mContext.getResources().getColor(R.color.chocolate);
				break;
			case R.id.gray:
				colorView = mContext.getResources().getColor(R.color.gray);
				break;
			case R.id.black:
				colorView = mContext.getResources().getColor(R.color.black);
				break;
			case R.id.white:
				colorView = mContext.getResources().getColor(R.color.white);
				break;
			case R.id.noncolor:
				// No color sets the new center to 0 and reports to mSetNoColorListener, only when
				// one is registered, then returns before the wheel color changes.
				if (mSetNoColorListener != null) {
					colorPicker.setNewCenterColor(0);
					mSetNoColorListener.onSetNoColor(
							true,
							colorTypeBackground);
				}
				return;
			case R.id.recent_1:
				// Recent slots 1 to 4 come from AppPreferences, keyed by the background flag and
				// currentType.
				colorView = AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 1);
				break;
			case R.id.recent_2:
				colorView = AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 2);
				break;
			case R.id.recent_3:
				colorView = AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 3);
				break;
			case R.id.recent_4:
				colorView = AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 4);
				break;
			}
			// Calling the picker's listener directly sends a swatch choice down the same path as a
			// wheel change, to mSetColorLineListener.
			colorPicker.setColor(colorView);
			if (colorPicker.getOnColorChangedListener() != null) {
				colorPicker.getOnColorChangedListener().onColorChanged(colorView);
			}
		}
	}
	
	@SuppressLint("ResourceAsColor")
	class clickerNewPage implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Each button passes a page code to the listener: ruled 1, ruled landscape 2, musical
			// 3, musical landscape 4, squared 5, squared landscape 6, blank 7.
			switch (v.getId()) {
			case R.id.ruled_paper_landscape_w:
				if (mPageBlankListener != null) {
					ruledLanscapButton.setBackgroundColor(mContext
							.getResources().getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(2);
				}
				break;
			case R.id.ruled_paper_w:
				if (mPageBlankListener != null) {
					ruledButton.setBackgroundColor(mContext.getResources()
							.getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(1);
				}
				break;
			case R.id.blank_page:
				if (mPageBlankListener != null) {
					blankPage.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(7);
				}
				break;
			case R.id.musical_paper_landscape_w:
				if (mPageBlankListener != null) {
					musicalLanscapButton.setBackgroundColor(mContext
							.getResources().getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(4);
				}
				break;
			case R.id.musical_paper_w:
				if (mPageBlankListener != null) {
					musicalButton.setBackgroundColor(mContext.getResources()
							.getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(3);
				}
				break;
			case R.id.squared_paper_w:
				if (mPageBlankListener != null) {
					squareButton.setBackgroundColor(mContext.getResources()
							.getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(5);
				}
				break;
			case R.id.squared_paper_landscape_w:
				if (mPageBlankListener != null) {
					squareLanscapeButton.setBackgroundColor(mContext
							.getResources().getColor(R.color.grey));
					mPageBlankListener.onSetPageBlank(6);
				}
				break;
			}
			// Runs even when no listener is set, leaving only the clicked button grey.
			setBackgroundPage(v.getId());
		}
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or
	 * bottom of anchor view.
	 * 
	 * @param anchor
	 *            {@link View} on where the popup should be displayed
	 */
	public void show(View anchor) {
		// Passes true to preShow for every type except the annotation row.
		boolean hideScroller = mType != TYPE_ANNOTATION;
		preShow(hideScroller);

		// Reset so that onDismiss reports a dismissal unless an action happens during this
		// showing.
		mDidAction = false;

		int xPos, yPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// Measured before placement; the height is read on every show, the width only on the
		// first.
		mRootView.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();

		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}

		Point screenSize = SystemUtils.getScreenSize(mContext);
		final int screenWidth = screenSize.x;
		final int screenHeight = screenSize.y;

		/*
		 * By default try to center the mWindow to anchor's X center
		 */
 		if (anchorRect.centerX() + (rootWidth / 2) > screenWidth) {// Check
																	// for
																	// right
																	// margin
			xPos = screenWidth - rootWidth;
			// Right overflow: align to the screen's right edge, clamped at 0. E.g. with screen
			// 1080, width 400 and anchor center 1000, 1000 + 200 exceeds 1080, so x is 680.
			if (xPos < 0) {
				xPos = 0;
			}
		} else {// Check for left margin
			// Otherwise center on the anchor, e.g. an anchor center of 100 gives -100, which is
			// clamped to 0.
			xPos = anchorRect.centerX() - (rootWidth / 2);
			if (xPos < 0) {
				xPos = 0;
			}
		}

		// Space above versus below the anchor; the popup goes on the side with more room, and
		// below on a tie.
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// Too tall for the space above: pin the popup near the top and shrink the scroller to
			// that space less the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;

				LayoutParams l;
				if (mType == TYPE_ANNOTATION) {
					l = mScroller.getLayoutParams();
				} else {
					l = mScrollerLine.getLayoutParams();
				}

				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			// Below the anchor; if the popup is too tall, the scroller is cut to the space below.
			if (rootHeight > dyBottom) {
				LayoutParams l;
				if (mType == TYPE_ANNOTATION) {
					l = mScroller.getLayoutParams();
				} else {
					l = mScrollerLine.getLayoutParams();
				}
				l.height = dyBottom;
			}
		}
		
		// Fixes the window width to the content width plus 24 when that fits on screen, except for
		// the three seek bar types.
		if (mRootView.getMeasuredWidth() + 24 < screenWidth &&
				mType != TYPE_WIDTH_LINE && mType != TYPE_OPACITY_LINE && mType != TYPE_FONT_SIZE ) {
			mWindow.setWidth(mRootView.getMeasuredWidth() + 24);
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		// The recent swatches are refreshed on every show so they match the stored preferences.
		invalidateRecentColors();
		
		// Hands the popup and anchor to QuickActionNotifier once the window is up; the two-anchor
		// show does not.
		QuickActionNotifier.post(this, anchor);
	}
	
	/**
	 * Variant with a second reference view. Vertical limits use half the screen height, and a
	 * popup that does not fit above is placed below using anchor2's position.
	 */
	public void show(View anchor, View anchor2) {
		boolean hideScroller = mType != TYPE_ANNOTATION;
		preShow(hideScroller);

		mDidAction = false;

		int xPos, yPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		mRootView.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		mRootView.setPadding(10, 0, 10, 0);
		
		int rootHeight = mRootView.getMeasuredHeight();

		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}

		Point screenSize = SystemUtils.getScreenSize(mContext);
		final int screenWidth = screenSize.x;
		final int screenHeight = screenSize.y/2;

		/*
		 * By default try to center the mWindow to anchor's X center
		 */
		int arrowPos = 0;
 		if (anchorRect.centerX() + (rootWidth / 2) > screenWidth) {// Check
																	// for
																	// right
																	// margin
			xPos = screenWidth - rootWidth;
			if (xPos < 0) {
				xPos = 0;
			}
			arrowPos = anchorRect.centerX() - xPos;
		} else {// Check for left margin
			xPos = anchorRect.centerX() - (rootWidth / 2);
			if (xPos < 0) {
				xPos = 0;
			}
			arrowPos = anchorRect.centerX() - xPos;
		}
 		
 		
 		int dyTop = anchorRect.top;
		// Here dyBottom is the room below, sized against the popup's own height: half the screen
		// minus the height plus 60, e.g. a 1920 screen and a height of 500 give 960 - 500 + 60 =
		// 520.
		int dyBottom = screenHeight - rootHeight + 60;

		// The popup goes above only when the anchor top exceeds the popup height plus 30, rather
		// than by comparing the two sides.
		boolean onTop = (dyTop > rootHeight + 30) ? true : false;
		if (onTop) {
			if (rootHeight > dyTop) {
				yPos = 15;

				LayoutParams l;
				if (mType == TYPE_ANNOTATION) {
					l = mScroller.getLayoutParams();
				} else {
					l = mScrollerLine.getLayoutParams();
				}

				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			int[] location2 = new int[2];

			anchor2.getLocationOnScreen(location2);

			Rect anchorRect2 = new Rect(location2[0], location2[1], location2[0]
					+ anchor2.getWidth(), location2[1] + anchor2.getHeight());
			// When the anchor's bottom is more than 60 below anchor2's bottom, the popup goes 100
			// below the anchor; otherwise it goes 10 below anchor2.
			if(anchorRect.bottom - anchorRect2.bottom > 60 ){
				yPos = anchorRect.bottom+100;
			} else {
				yPos = anchorRect2.bottom + 10;
			}
			if (rootHeight > dyBottom) {
				LayoutParams l;
				if (mType == TYPE_ANNOTATION) {
					l = mScroller.getLayoutParams();
				} else {
					l = mScrollerLine.getLayoutParams();
				}
				l.height = dyBottom;
			}
		}
		
		if(arrowPos < 30)
			arrowPos = 30;
		else if(arrowPos > screenWidth - 45){
			arrowPos = screenWidth - 45;
		}
		
		
		if (mRootView.getMeasuredWidth() + 24 < screenWidth &&
			mType != TYPE_WIDTH_LINE && mType != TYPE_OPACITY_LINE && mType != TYPE_FONT_SIZE ) {
			mWindow.setWidth(mRootView.getMeasuredWidth() + 24);
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

		invalidateRecentColors();
	}

	public void setOnDismissListener(OnDismissListener listener) {
		// Registers this object through the overload that takes a PopupWindow.OnDismissListener,
		// so window dismissals reach onDismiss below, which filters them before calling the
		// caller's listener.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Only dismissals without an action, such as a touch outside, reach the caller.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	private void invalidateRecentColors() {
		if (mType == TYPE_COLOR_LINE) {
			int recent_color_1 = AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 1);
			// A zero or fully transparent first slot hides the whole row; otherwise all four slots
			// are painted, whatever the later slots hold.
			if (recent_color_1 == 0 || Color.alpha(recent_color_1) == 0) {
				recentColor.setVisibility(View.GONE);
			} else {
				recentColor.setVisibility(View.VISIBLE);
				recentColor_1.setBackgroundColor(recent_color_1);
				recentColor_2.setBackgroundColor(AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 2));
				recentColor_3.setBackgroundColor(AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 3));
				recentColor_4.setBackgroundColor(AppPreferences.INSTANCE.getRecentColor(colorTypeBackground, currentType, 4));
			}
		}
	}

	/**
	 * Must follow addActionItem for the width type, which sets widthLine and resets the value to
	 * -1. A value of 0 or more gives position 0 to that value and raises the max to 11; a negative
	 * value keeps the max at 10.
	 */
	public void enableZeroSeekbar(float value) {
		this.zeroSeekbarValue = value;
		widthLine.setMax((value < 0 ? 10 : 11));
	}

	/**
	 * Hides the no-color swatch; it takes effect only after the color item is added.
	 */
	public void requestNonTransparent() {
		if (nonColor != null)
			nonColor.setVisibility(View.GONE);
	}

	/**
	 * Listener for item click
	 * 
	 */
	public interface OnActionItemClickListener {
		/**
		 * pos is the item's index in add order; actionId comes from the item.
		 */
		public abstract void onItemClick(QuickAction source, int pos,
				int actionId);
	}

	/**
	 * Listener for onClickDelete
	 * 
	 */
	public interface onActionDeleteListener {
		/**
		 * true from the delete button, false from cancel.
		 */
		public abstract void onClickDelete(boolean deleteLine);
	}

	/**
	 * Listener for seekbar progress changes
	 * 
	 */
	public interface onActionSeekbarListener {
		/**
		 * Receives bar positions, except from the font-size presets, which report the font size
		 * itself.
		 */
		public abstract void onProgressChanged(int progress);
	}

	/**
	 * Listener for Set Color
	 * 
	 */
	public interface onActionSetColorLineListener {
		public abstract void onSetColor(int color);
	}

	/**
	 * When user clicks on no color
	 */
	public interface onActionSetNoColorListener {
		/**
		 * state is true in the call shown; background carries colorTypeBackground.
		 */
		public abstract void onSetNoColor(boolean state, boolean background);
	}
	
	public interface onActionPageBlankListener {
		/**
		 * page is one of the codes 1 to 7 sent by clickerNewPage.
		 */
		public abstract void onSetPageBlank(int page);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
