/*
 * Defines the contract a pager uses to create, track and destroy page objects and to hear about
 * data changes. A pager wraps its work in startUpdate and finishUpdate. Inside that pair it asks
 * for pages with instantiateItem and removes them with destroyItem. Each ViewGroup method forwards
 * to a deprecated View overload, so a subclass may override either form. Change notice goes two
 * ways: one internal observer set by the owning pager, and any number of observers held in a
 * DataSetObservable. notifyDataSetChanged reaches the internal observer first.
 */
package cc.selvozo.linkactive.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter base class. Subclasses must supply getCount and isViewFromObject. They must also
 * override instantiateItem and destroyItem, in either the ViewGroup or the View form, or an
 * UnsupportedOperationException is thrown.
 */
public abstract class LMPagerAdapter {
    /**
     * Returned by getItemPosition to keep an item at the position it already holds. LMViewPager
     * treats any other negative result, such as POSITION_NONE, as removal of that item.
     */
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;
    private final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * A single slot, not a list: setting a new internal observer replaces the previous one, and
     * null detaches the pager. It is only read and written under synchronized(this).
     */
    private DataSetObserver internalObserver;

    public LMPagerAdapter() {
    }

    public abstract int getCount();

    /**
     * Each ViewGroup method forwards to its deprecated View form, so overriding either one works.
     */
    public void startUpdate(ViewGroup container) {
        this.startUpdate((View)container);
    }

    @Deprecated
    public void startUpdate(View container) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return this.instantiateItem((View)container, position);
    }

    @Deprecated
    public Object instantiateItem(View container, int position) {
        // This is reached only when neither form is overridden, because the ViewGroup form always
        // lands here through the cast above.
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        this.destroyItem((View)container, position, object);
    }

    @Deprecated
    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.setPrimaryItem((View)container, position, object);
    }

    @Deprecated
    public void setPrimaryItem(View container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
        this.finishUpdate((View)container);
    }

    @Deprecated
    public void finishUpdate(View container) {
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public Parcelable saveState() {
        // Null means there is no state to save, and restoreState below ignores whatever it is
        // given.
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * By default every item reports an unchanged position.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /**
     * The internal observer is notified first, under the same lock setInternalObserver uses.
     * Registered observers follow, outside the lock.
     */
    public void notifyDataSetChanged() {
        synchronized(this) {
            if(this.internalObserver != null) {
                this.internalObserver.onChanged();
            }
        }

        this.dataSetObservable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.dataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.dataSetObservable.unregisterObserver(observer);
    }

    public void setInternalObserver(DataSetObserver observer) {
        synchronized(this) {
            this.internalObserver = observer;
        }
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * 1.0 is the default width factor for every page.
     */
    public float getPageWidth(int position) {
        return 1.0F;
    }
}
