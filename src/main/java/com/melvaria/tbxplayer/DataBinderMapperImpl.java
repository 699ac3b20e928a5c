/*
 * Maps this module's layout resources to their generated binding classes for the data-binding
 * runtime. getDataBinder turns a resource id into a small local index through
 * INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag string, and builds the matching binding
 * implementation. getLayoutId and convertBrIdToString run the reverse lookups through the two
 * nested tables, which must stay in step with R.layout and BR. collectDependencies lists the
 * mappers of the base adapters library and of the tbxcore module, whose layouts and ids this
 * mapper does not cover.
 */
package com.melvaria.tbxplayer;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxplayer.databinding.ActivityCastControlsBindingImpl;
import com.melvaria.tbxplayer.databinding.ActivityPlayerBindingImpl;
import com.melvaria.tbxplayer.databinding.DialogLangSelectorBindingImpl;
import com.melvaria.tbxplayer.databinding.FragmentEmbeddedplayerBindingImpl;
import com.melvaria.tbxplayer.databinding.FragmentTbxplayerBindingImpl;
import com.melvaria.tbxplayer.databinding.TbxplayerZappingItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are R.layout ids and values are local indexes 1 to 6 for the switch in getDataBinder; a
   * missing key reads back as 0, so 0 is never used as an index.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvaria.tbxplayer.R.layout.activity_cast_controls, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvaria.tbxplayer.R.layout.activity_player, 2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvaria.tbxplayer.R.layout.dialog_lang_selector, 3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvaria.tbxplayer.R.layout.fragment_embeddedplayer, 4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvaria.tbxplayer.R.layout.fragment_tbxplayer, 5);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvaria.tbxplayer.R.layout.tbxplayer_zapping_item, 6);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // For a layout from another module, get returns 0 and the method falls through to null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Every root view of these layouts must carry its tag; a missing tag is an error, not a null
      // result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The tag must equal the exact string for that layout; a view tagged for a different layout
      // throws IllegalArgumentException instead of binding the wrong views.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/activity_cast_controls_0".equals(tag)) {
            return new ActivityCastControlsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_cast_controls is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_player_0".equals(tag)) {
            return new ActivityPlayerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_player is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/dialog_lang_selector_0".equals(tag)) {
            return new DialogLangSelectorBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_lang_selector is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_embeddedplayer_0".equals(tag)) {
            return new FragmentEmbeddedplayerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_embeddedplayer is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/fragment_tbxplayer_0".equals(tag)) {
            return new FragmentTbxplayerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_tbxplayer is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/tbxplayer_zapping_item_0".equals(tag)) {
            return new TbxplayerZappingItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tbxplayer_zapping_item is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller that this mapper has no binding for the layout id.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // With no views there is nothing to bind, so null comes back before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is checked; none of the six layouts gets a binding built from a
    // view array, so every path ends in null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Reverses the tag check: a root tag such as layout/fragment_tbxplayer_0 becomes its R.layout
    // id, and a null or unknown tag gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns the BR name for an id; for example, 5 gives redirectUrl, and any id outside 0 to 8
    // gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 2 matches the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.melvaria.tbxcore.DataBinderMapperImpl());
    return result;
  }

  /**
   * Indexes equal the constants in BR, so a new BR entry needs the same index and name here.
   */
  public static final class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(9);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "artworkImage");
      sKeys.put(2, "broadcast");
      sKeys.put(3, "callback");
      sKeys.put(4, "html");
      sKeys.put(5, "redirectUrl");
      sKeys.put(6, "selected");
      sKeys.put(7, "showArtwork");
      sKeys.put(8, "viewModel");
    }
  }

  /**
   * Holds the same six tags that getDataBinder checks, each mapped to its layout id.
   */
  public static final class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(6);

    static {
      sKeys.put("layout/activity_cast_controls_0", com.melvaria.tbxplayer.R.layout.activity_cast_controls);
      sKeys.put("layout/activity_player_0", com.melvaria.tbxplayer.R.layout.activity_player);
      sKeys.put("layout/dialog_lang_selector_0", com.melvaria.tbxplayer.R.layout.dialog_lang_selector);
      sKeys.put("layout/fragment_embeddedplayer_0", com.melvaria.tbxplayer.R.layout.fragment_embeddedplayer);
      sKeys.put("layout/fragment_tbxplayer_0", com.melvaria.tbxplayer.R.layout.fragment_tbxplayer);
      sKeys.put("layout/tbxplayer_zapping_item_0", com.melvaria.tbxplayer.R.layout.tbxplayer_zapping_item);
    }
  }
}
