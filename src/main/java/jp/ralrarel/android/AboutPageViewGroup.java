/*
 * Builds an about screen of four swipeable images from the drawables about_1 to about_4, with a
 * "complete" button shown only on the last page. start() sizes the pager to the largest box with a
 * height:width ratio of 1.4 that fits the screen width and body height, then centres that box
 * inside a full-width pager. A vertical layout is stacked over the pager in a FrameLayout: a
 * spacer image, then the button row. Because mViewPager is created only in start(), start() must
 * run before reset().
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AboutPageViewGroup extends PageViewGroup{


  ImageButton complete_button;
  HorizontalScrollView scrollView;
  ViewPager mViewPager;
  List<View> viewList;



  public AboutPageViewGroup(Context cn,Common co){
    super(cn,co);
    page = "about";
	hasHeader = true;
  }

  public void end(){

  }

  public void start(){
	super.start();

	this.setBackgroundColor(Color.WHITE);

    FrameLayout flp;

	ImageView iv;


    flp = new FrameLayout(context);

    double r;
    r = 1.4;
    int w,h;
    // Chooses the limiting side. Example: width 720 and body 1200 give 1.67 > 1.4, so w=720 and
    // h=1008. With body 1000, 1.39 is not greater, so h=1000 and w=714.
    if((1.0 * common.BodyHeight / common.ScreenWidth)>r){
      w = common.ScreenWidth ;
      h = (int)(common.ScreenWidth * r);
    }else{
      h = common.BodyHeight;
      w = (int)(common.BodyHeight / r);

    }

	viewList = new ArrayList<View>();

	// The page count of 4 must match the position==3 check in the page listener, because the
	// adapter reports viewList.size().
	for(int b = 1; b <= 4; b++){
		// Each resource is looked up by its name at run time, so adding a page also needs a
		// matching about_N drawable.
		int resId = getResources().getIdentifier("about_"+String.valueOf(b), "drawable", context.getPackageName());
		iv = new ImageView(context);
		iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setPadding(0,0,0,0);
		viewList.add(iv);
	}

	AboutPagerAdapter adapter = new AboutPagerAdapter(viewList);

	mViewPager = new ViewPager(context);
	mViewPager.setAdapter(adapter);
	mViewPager.setBackgroundColor(Color.WHITE);



    // The equal side padding narrows the pager's content to w and keeps it centred. Example:
    // (720-714)/2 gives 3 px on each side.
    mViewPager.setPadding((int)((common.ScreenWidth-w)/2.0), 0, (int)((common.ScreenWidth-w)/2.0), 0);
    flp.addView(mViewPager, common.ScreenWidth, h);

    LinearLayout llc;
    llc = new LinearLayout(context);
    llc.setOrientation(LinearLayout.VERTICAL);

    Bitmap dummy;
    dummy = BitmapFactory.decodeResource(getResources(), R.drawable.dummy);

    iv = new ImageView(context);
    iv.setImageBitmap(dummy);
    // The spacer is h minus intQ(57) tall, so the button row, which is intQ(57) tall, ends level
    // with the bottom of the pager.
    llc.addView(iv, common.ScreenWidth, h-common.intQ(57));


    complete_button = new ImageButton(context);
    complete_button.setOnClickListener(on_click_listener);

    complete_button.setImageResource(R.drawable.button_about_complete);
    complete_button.setBackgroundColor(Color.TRANSPARENT);
    complete_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The left padding plus an intQ(57)-wide image centres the button. Example: screen 720 and
    // intQ(57)=114 give padding 303, so the image spans 303 to 417, centred on 360.
    complete_button.setPadding((int)((common.ScreenWidth-common.intQ(57))/2.0), 0, 0, 0);
    // These tags let the shared on_click_listener tell which page and which action sent the click.
    complete_button.setTag(R.string.TAG_KEY_PAGE,page);
    complete_button.setTag(R.string.TAG_KEY_KIND,"complete");

    // The button starts hidden because the pager opens on page 0.
    complete_button.setVisibility(View.INVISIBLE);

    llc.addView(complete_button, (int)((common.ScreenWidth-common.intQ(57))/2.0)+common.intQ(57), common.intQ(57));


    flp.addView(llc);
    this.addView(flp);

	// the complete button is only shown on the last of the four pages
	mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
		public void onPageSelected(int position){
			if(position == 3){
				complete_button.setVisibility(View.VISIBLE);
			}else{
				complete_button.setVisibility(View.INVISIBLE);
			}
		}
	});


  }


	/**
	 * Returns to the first page. The listener then hides the button again when this changes the
	 * selected page.
	 */
	public void reset(){
		mViewPager.setCurrentItem(0);
	}

	/**
	 * The adapter serves views that were built in advance. Each View is its own key object, so
	 * isViewFromObject only has to compare them.
	 */
	public class AboutPagerAdapter extends PagerAdapter{

		List<View> viewList;

		public AboutPagerAdapter( List<View> list){
			viewList = list;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position){
			// The same View instance is reused. This works because destroyItem removes it from the
			// container before it can be added again.
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			container.removeView((View)object);
		}

		@Override
		public int getCount(){
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			return view.equals(object);
		}


	}
}
