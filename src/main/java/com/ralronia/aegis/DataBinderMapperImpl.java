package com.ralronia.aegis;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

/**
 * This mapper registers no bindings; its only state is an empty SparseIntArray.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray emptyIntArray = new SparseIntArray(0);
}
