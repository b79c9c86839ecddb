// Stands for the interface the data binding compiler generates for the app. The app's binding
// adapters (layoutassistant CustomBindingAdapter) are static, so it declares no getters.
package androidx.databinding;

public interface DataBindingComponent {
}
