// Stand-in name: the obfuscated android.support.v4.app.l is the support library's FragmentManager as
// the app calls it (a() beginTransaction, a(int) findFragmentById, b() popBackStack, d()
// getBackStackEntryCount); its transactions are l.t (b(int, Fragment, String) replace, b(Fragment)
// remove, a(String) addToBackStack, c() commit, d() commitAllowingStateLoss).
package android.support.v4.app;

public class l {
    private final FragmentManager manager;

    public l(FragmentManager manager) {
        this.manager = manager;
    }

    public t a() {
        return new t(manager.beginTransaction());
    }

    public Fragment a(int id) {
        return manager.findFragmentById(id);
    }

    public void b() {
        manager.popBackStack();
    }

    public int d() {
        return manager.getBackStackEntryCount();
    }

    public static class t {
        private final FragmentTransaction transaction;

        t(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        public t b(int containerViewId, Fragment fragment, String tag) {
            transaction.replace(containerViewId, fragment, tag);
            return this;
        }

        public t b(Fragment fragment) {
            transaction.remove(fragment);
            return this;
        }

        public t a(String name) {
            transaction.addToBackStack(name);
            return this;
        }

        public int c() {
            return transaction.commit();
        }

        public int d() {
            return transaction.commitAllowingStateLoss();
        }
    }
}
