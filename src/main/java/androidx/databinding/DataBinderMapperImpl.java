package androidx.databinding;

/**
 * App-level mapper that DataBindingUtil loads: the player module's mapper, which brings in its
 * dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // Package-private, so only androidx.databinding code such as DataBindingUtil creates it.
    addMapper(new com.melvaria.tbxplayer.DataBinderMapperImpl());
  }
}
