/*
 * Loads the Bible's book list once, when the fragment is created, and shows it as a two-column
 * staggered grid. onCreate fetches the books and the preferences store. onCreateView inflates the
 * layout, hides the list, then calls setupRecyclerView, which attaches the animator, layout
 * manager and adapter and makes the list visible again. The list stays GONE until its adapter is
 * attached.
 */
package com.obsavan.smartbibleNiv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.adapters.BookAdapter;
import com.obsavan.smartbibleNiv.model.Book;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleQueries;

import java.util.List;
import java.util.Objects;

public class BookListFragment extends Fragment {

    private AppPrefs appPrefs;

    /**
     * Filled once in onCreate and handed to the adapter as it is, so it is not read again when
     * only the view is rebuilt.
     */
    private List<Book> books;

    private RecyclerView bookList;

    public BookListFragment() {
    }

    /**
     * Needs books and appPrefs from onCreate and bookList from onCreateView, so it must run
     * after both.
     */
    private void setupRecyclerView() {

        bookList.setItemAnimator(new DefaultItemAnimator());
        // Two spans stacked vertically, so books fill two columns and the grid scrolls up and
        // down.
        StaggeredGridLayoutManager recyclerViewLayoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
        bookList.setLayoutManager(recyclerViewLayoutManager);
        // requireNonNull throws a NullPointerException if the fragment has no context. The
        // staggered flag from preferences goes to the adapter along with the books.
        BookAdapter adapter = new BookAdapter(Objects.requireNonNull(getContext()), appPrefs.getBooksStaggered(), books);
        bookList.setAdapter(adapter);
        bookList.setVisibility(View.VISIBLE);


    }

    //### Fragment lifeCycle handlers**********************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Asks the host to include this fragment's options menu.
        this.setHasOptionsMenu(true);
        appPrefs = new AppPrefs(getContext());
        books = BibleQueries.getBooks(getActivity().getContentResolver());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_main, container, false);

        bookList =  rootView.findViewById(R.id.booklist);
        // Hidden here and shown again at the end of setupRecyclerView, once the adapter is set.
        bookList.setVisibility(View.GONE);

        setupRecyclerView();


        return rootView;
    }

}
