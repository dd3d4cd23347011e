/*
 * Data-binding mapper for this module that maps no layouts itself (empty layout map) and hands
 * lookups to the base-adapters mapper, its only listed dependency.
 */
package com.torsazo.ticwear.heartrate;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
   private static final SparseIntArray LAYOUT_ID_MAP = new SparseIntArray(0);

   @Override
   public List<DataBinderMapper> collectDependencies() {
      ArrayList<DataBinderMapper> list = new ArrayList<>(1);
      list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
      return list;
   }
}
