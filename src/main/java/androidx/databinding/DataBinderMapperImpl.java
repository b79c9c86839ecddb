// Stands for the mapper the data binding compiler generates for the app: DataBindingUtil looks
// layouts up through it, and it hands them to the feature mappers (layoutassistant's, which in
// turn lists Epoxy's).
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new me.jalnerel.jalnerel.layoutassistant.DataBinderMapperImpl());
    }
}
