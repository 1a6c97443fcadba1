/*
 * Turns a layout resource id plus the inflated root view into the matching binding object for 37
 * layouts, and answers the reverse lookups from tag string to layout id and from numeric property
 * id to property name. A layout id first goes through INTERNAL_LAYOUT_ID_LOOKUP to a local index
 * from 1 to 37. A switch on that index picks the binding class, but only after the root view's tag
 * is checked against the exact string "layout/<name>_0". getLayoutId and convertBrIdToString read
 * two nested static tables, InnerLayoutIdLookup and InnerBrLookup. All three tables are filled
 * once in static initializers and are only read after that, so no call order is required between
 * the public methods.
 */
package com.pelnenix.bearing;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBindingImpl;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBindingImpl;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBindingImpl;
import com.pelnenix.bearing.databinding.AttendeesListItemBindingImpl;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBindingImpl;
import com.pelnenix.bearing.databinding.EventCountdownLayoutBindingImpl;
import com.pelnenix.bearing.databinding.EventCountdownUnitBindingImpl;
import com.pelnenix.bearing.databinding.EventLockupLayoutBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardContactVerticalBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardFeaturedSponsorsItemBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardPersonBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardPersonVerticalBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardScheduleActionBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardScheduleBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleHorizontalListItemBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextActionContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextButtonContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleVerticalListItemBindingImpl;
import com.pelnenix.bearing.databinding.InvitationsListItemBindingImpl;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBindingImpl;
import com.pelnenix.bearing.databinding.LoginPromptBindingImpl;
import com.pelnenix.bearing.databinding.MeListItemBindingImpl;
import com.pelnenix.bearing.databinding.MoreListItemBindingImpl;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBindingImpl;
import com.pelnenix.bearing.databinding.PdfViewerLayoutBindingImpl;
import com.pelnenix.bearing.databinding.QuickLinkItemBindingImpl;
import com.pelnenix.bearing.databinding.QuickLinksLayoutBindingImpl;
import com.pelnenix.bearing.databinding.SecureLoginPromptBindingImpl;
import com.pelnenix.bearing.databinding.SocialPostActivityBindingImpl;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBindingImpl;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBindingImpl;
import com.pelnenix.bearing.databinding.ViewLaunchButtonBindingImpl;
import com.pelnenix.bearing.databinding.ViewMeHeaderBindingImpl;
import com.pelnenix.bearing.databinding.ViewPersonCarouselHorizontalBindingImpl;
import com.pelnenix.bearing.databinding.ViewPersonCarouselVerticalBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices run densely from 1 to 37, and 0 is deliberately unused because
   * SparseIntArray.get answers 0 for a missing key, which getDataBinder treats as "not ours".
   * Adding a layout means adding a constant here, a put in the static block below, a case in the
   * switch, and a tag entry in InnerLayoutIdLookup; missing any one of these makes that layout
   * resolve to null or throw.
   */
  private static final int LAYOUT_APPOINTMENTDETAILROWATTENDEES = 1;

  private static final int LAYOUT_ATTENDEECHIPLAYOUT = 2;

  private static final int LAYOUT_ATTENDEEPICKERLAYOUT = 3;

  private static final int LAYOUT_ATTENDEESLISTITEM = 4;

  private static final int LAYOUT_DIALOGEDITCUSTOMSCHEDULEEVENT = 5;

  private static final int LAYOUT_EVENTCOUNTDOWNLAYOUT = 6;

  private static final int LAYOUT_EVENTCOUNTDOWNUNIT = 7;

  private static final int LAYOUT_EVENTLOCKUPLAYOUT = 8;

  private static final int LAYOUT_GUIDECARDBASE = 9;

  private static final int LAYOUT_GUIDECARDCONTACTVERTICAL = 10;

  private static final int LAYOUT_GUIDECARDFEATUREDSPONSORSITEM = 11;

  private static final int LAYOUT_GUIDECARDPERSONBASE = 12;

  private static final int LAYOUT_GUIDECARDPERSONVERTICAL = 13;

  private static final int LAYOUT_GUIDECARDSCHEDULEACTION = 14;

  private static final int LAYOUT_GUIDECARDSCHEDULEBASE = 15;

  private static final int LAYOUT_GUIDECARDSIMPLEHORIZONTALLISTITEM = 16;

  private static final int LAYOUT_GUIDECARDSIMPLETEXTACTIONCONTENT = 17;

  private static final int LAYOUT_GUIDECARDSIMPLETEXTBUTTONCONTENT = 18;

  private static final int LAYOUT_GUIDECARDSIMPLETEXTCONTENT = 19;

  private static final int LAYOUT_GUIDECARDSIMPLEVERTICALLISTITEM = 20;

  private static final int LAYOUT_INVITATIONSLISTITEM = 21;

  private static final int LAYOUT_LISTITEMMYCONTACTPENDINGCONTACT = 22;

  private static final int LAYOUT_LOGINPROMPT = 23;

  private static final int LAYOUT_MELISTITEM = 24;

  private static final int LAYOUT_MORELISTITEM = 25;

  private static final int LAYOUT_NAXGUIDELAYOUT = 26;

  private static final int LAYOUT_PDFVIEWERLAYOUT = 27;

  private static final int LAYOUT_QUICKLINKITEM = 28;

  private static final int LAYOUT_QUICKLINKSLAYOUT = 29;

  private static final int LAYOUT_SECURELOGINPROMPT = 30;

  private static final int LAYOUT_SOCIALPOSTACTIVITY = 31;

  private static final int LAYOUT_SOCIALPOSTPHOTOFRAGMENT = 32;

  private static final int LAYOUT_VIEWAPPOINTMENTDETAILMAINSECTION = 33;

  private static final int LAYOUT_VIEWLAUNCHBUTTON = 34;

  private static final int LAYOUT_VIEWMEHEADER = 35;

  private static final int LAYOUT_VIEWPERSONCAROUSELHORIZONTAL = 36;

  private static final int LAYOUT_VIEWPERSONCAROUSELVERTICAL = 37;

  /**
   * Keys are R.layout resource ids and values are the local indices above; the initial capacity of
   * 37 equals the number of puts, so the array does not need to grow while the class initializes.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(37);

  static {
    // Each put pairs one resource id with its local index. Order does not matter because every key
    // is a distinct resource id. For example, R.layout.login_prompt maps to 23, which the switch
    // later routes to LoginPromptBindingImpl.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.appointment_detail_row_attendees, LAYOUT_APPOINTMENTDETAILROWATTENDEES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attendee_chip_layout, LAYOUT_ATTENDEECHIPLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attendee_picker_layout, LAYOUT_ATTENDEEPICKERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attendees_list_item, LAYOUT_ATTENDEESLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_custom_schedule_event, LAYOUT_DIALOGEDITCUSTOMSCHEDULEEVENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_countdown_layout, LAYOUT_EVENTCOUNTDOWNLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_countdown_unit, LAYOUT_EVENTCOUNTDOWNUNIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_lockup_layout, LAYOUT_EVENTLOCKUPLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_base, LAYOUT_GUIDECARDBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_contact_vertical, LAYOUT_GUIDECARDCONTACTVERTICAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_featured_sponsors_item, LAYOUT_GUIDECARDFEATUREDSPONSORSITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_person_base, LAYOUT_GUIDECARDPERSONBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_person_vertical, LAYOUT_GUIDECARDPERSONVERTICAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_schedule_action, LAYOUT_GUIDECARDSCHEDULEACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_schedule_base, LAYOUT_GUIDECARDSCHEDULEBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_horizontal_list_item, LAYOUT_GUIDECARDSIMPLEHORIZONTALLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_text_action_content, LAYOUT_GUIDECARDSIMPLETEXTACTIONCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_text_button_content, LAYOUT_GUIDECARDSIMPLETEXTBUTTONCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_text_content, LAYOUT_GUIDECARDSIMPLETEXTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_vertical_list_item, LAYOUT_GUIDECARDSIMPLEVERTICALLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.invitations_list_item, LAYOUT_INVITATIONSLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_contact_pending_contact, LAYOUT_LISTITEMMYCONTACTPENDINGCONTACT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.login_prompt, LAYOUT_LOGINPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.me_list_item, LAYOUT_MELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.more_list_item, LAYOUT_MORELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.nax_guide_layout, LAYOUT_NAXGUIDELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.pdf_viewer_layout, LAYOUT_PDFVIEWERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.quick_link_item, LAYOUT_QUICKLINKITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.quick_links_layout, LAYOUT_QUICKLINKSLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.secure_login_prompt, LAYOUT_SECURELOGINPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.social_post_activity, LAYOUT_SOCIALPOSTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.social_post_photo_fragment, LAYOUT_SOCIALPOSTPHOTOFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_appointment_detail_main_section, LAYOUT_VIEWAPPOINTMENTDETAILMAINSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_launch_button, LAYOUT_VIEWLAUNCHBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_me_header, LAYOUT_VIEWMEHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_person_carousel_horizontal, LAYOUT_VIEWPERSONCAROUSELHORIZONTAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_person_carousel_vertical, LAYOUT_VIEWPERSONCAROUSELVERTICAL);
  }

  /**
   * Builds the binding for a single root view. The result is null when layoutId is not one of the
   * 37 known layouts. It throws when the view has no tag, or when its tag does not match the one
   * expected for that layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For an id that was never put, get returns 0. The "> 0" test then skips the whole block and
    // the method falls through to return null, instead of reaching the switch with an index it has
    // no case for.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts, so an unknown layout with an untagged view still
      // returns null rather than throwing.
      final Object tag = view.getTag();
      // A missing tag is a hard failure, raised as a plain RuntimeException before any case runs,
      // so no binding is ever built on an untagged root.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case follows one pattern: compare the tag with a fixed literal, construct the
      // binding if it matches, and otherwise throw IllegalArgumentException quoting the received
      // tag. The literal is the receiver of equals, so a tag that is not a String never matches
      // and takes the throw path. Every case either returns or throws, so no case falls into the
      // next one.
      switch(localizedLayoutId) {
        case  LAYOUT_APPOINTMENTDETAILROWATTENDEES: {
          // Only the exact suffix "_0" is accepted. A view tagged
          // "layout/appointment_detail_row_attendees_1", or with any other value, throws here.
          if ("layout/appointment_detail_row_attendees_0".equals(tag)) {
            return new AppointmentDetailRowAttendeesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for appointment_detail_row_attendees is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTENDEECHIPLAYOUT: {
          if ("layout/attendee_chip_layout_0".equals(tag)) {
            return new AttendeeChipLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendee_chip_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTENDEEPICKERLAYOUT: {
          if ("layout/attendee_picker_layout_0".equals(tag)) {
            return new AttendeePickerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendee_picker_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTENDEESLISTITEM: {
          if ("layout/attendees_list_item_0".equals(tag)) {
            return new AttendeesListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendees_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGEDITCUSTOMSCHEDULEEVENT: {
          if ("layout/dialog_edit_custom_schedule_event_0".equals(tag)) {
            return new DialogEditCustomScheduleEventBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_edit_custom_schedule_event is invalid. Received: " + tag);
        }
        case  LAYOUT_EVENTCOUNTDOWNLAYOUT: {
          if ("layout/event_countdown_layout_0".equals(tag)) {
            return new EventCountdownLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_countdown_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_EVENTCOUNTDOWNUNIT: {
          if ("layout/event_countdown_unit_0".equals(tag)) {
            return new EventCountdownUnitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_countdown_unit is invalid. Received: " + tag);
        }
        case  LAYOUT_EVENTLOCKUPLAYOUT: {
          if ("layout/event_lockup_layout_0".equals(tag)) {
            return new EventLockupLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_lockup_layout is invalid. Received: " + tag);
        }
        // The guide_card cases (indices 9 through 20) each resolve to their own binding class;
        // none shares a constructor with another, even where the layout names differ only by a
        // word.
        case  LAYOUT_GUIDECARDBASE: {
          if ("layout/guide_card_base_0".equals(tag)) {
            return new GuideCardBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_base is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDCONTACTVERTICAL: {
          if ("layout/guide_card_contact_vertical_0".equals(tag)) {
            return new GuideCardContactVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_contact_vertical is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDFEATUREDSPONSORSITEM: {
          if ("layout/guide_card_featured_sponsors_item_0".equals(tag)) {
            return new GuideCardFeaturedSponsorsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_featured_sponsors_item is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDPERSONBASE: {
          if ("layout/guide_card_person_base_0".equals(tag)) {
            return new GuideCardPersonBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_person_base is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDPERSONVERTICAL: {
          if ("layout/guide_card_person_vertical_0".equals(tag)) {
            return new GuideCardPersonVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_person_vertical is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSCHEDULEACTION: {
          if ("layout/guide_card_schedule_action_0".equals(tag)) {
            return new GuideCardScheduleActionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_schedule_action is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSCHEDULEBASE: {
          if ("layout/guide_card_schedule_base_0".equals(tag)) {
            return new GuideCardScheduleBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_schedule_base is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLEHORIZONTALLISTITEM: {
          if ("layout/guide_card_simple_horizontal_list_item_0".equals(tag)) {
            return new GuideCardSimpleHorizontalListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_horizontal_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLETEXTACTIONCONTENT: {
          if ("layout/guide_card_simple_text_action_content_0".equals(tag)) {
            return new GuideCardSimpleTextActionContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_action_content is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLETEXTBUTTONCONTENT: {
          if ("layout/guide_card_simple_text_button_content_0".equals(tag)) {
            return new GuideCardSimpleTextButtonContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_button_content is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLETEXTCONTENT: {
          if ("layout/guide_card_simple_text_content_0".equals(tag)) {
            return new GuideCardSimpleTextContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_content is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLEVERTICALLISTITEM: {
          if ("layout/guide_card_simple_vertical_list_item_0".equals(tag)) {
            return new GuideCardSimpleVerticalListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_vertical_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_INVITATIONSLISTITEM: {
          if ("layout/invitations_list_item_0".equals(tag)) {
            return new InvitationsListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for invitations_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMMYCONTACTPENDINGCONTACT: {
          if ("layout/list_item_my_contact_pending_contact_0".equals(tag)) {
            return new ListItemMyContactPendingContactBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_my_contact_pending_contact is invalid. Received: " + tag);
        }
        // Worked case: getDataBinder(c, v, R.layout.login_prompt) looks up 23. With v's tag equal
        // to "layout/login_prompt_0" it returns a new LoginPromptBindingImpl(c, v). With the tag
        // "layout/secure_login_prompt_0" it throws, because that tag belongs to index 30, not 23.
        case  LAYOUT_LOGINPROMPT: {
          if ("layout/login_prompt_0".equals(tag)) {
            return new LoginPromptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_prompt is invalid. Received: " + tag);
        }
        case  LAYOUT_MELISTITEM: {
          if ("layout/me_list_item_0".equals(tag)) {
            return new MeListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for me_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_MORELISTITEM: {
          if ("layout/more_list_item_0".equals(tag)) {
            return new MoreListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for more_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_NAXGUIDELAYOUT: {
          if ("layout/nax_guide_layout_0".equals(tag)) {
            return new NaxGuideLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for nax_guide_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PDFVIEWERLAYOUT: {
          if ("layout/pdf_viewer_layout_0".equals(tag)) {
            return new PdfViewerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for pdf_viewer_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_QUICKLINKITEM: {
          if ("layout/quick_link_item_0".equals(tag)) {
            return new QuickLinkItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_link_item is invalid. Received: " + tag);
        }
        case  LAYOUT_QUICKLINKSLAYOUT: {
          if ("layout/quick_links_layout_0".equals(tag)) {
            return new QuickLinksLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_links_layout is invalid. Received: " + tag);
        }
        // This case shares the prompt wording with LAYOUT_LOGINPROMPT but is a separate index, tag
        // and binding class. Reusing one layout's tag on the other's root view fails the equals
        // check.
        case  LAYOUT_SECURELOGINPROMPT: {
          if ("layout/secure_login_prompt_0".equals(tag)) {
            return new SecureLoginPromptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for secure_login_prompt is invalid. Received: " + tag);
        }
        case  LAYOUT_SOCIALPOSTACTIVITY: {
          if ("layout/social_post_activity_0".equals(tag)) {
            return new SocialPostActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_post_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_SOCIALPOSTPHOTOFRAGMENT: {
          if ("layout/social_post_photo_fragment_0".equals(tag)) {
            return new SocialPostPhotoFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_post_photo_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAPPOINTMENTDETAILMAINSECTION: {
          if ("layout/view_appointment_detail_main_section_0".equals(tag)) {
            return new ViewAppointmentDetailMainSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_appointment_detail_main_section is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWLAUNCHBUTTON: {
          if ("layout/view_launch_button_0".equals(tag)) {
            return new ViewLaunchButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_launch_button is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWMEHEADER: {
          if ("layout/view_me_header_0".equals(tag)) {
            return new ViewMeHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_me_header is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWPERSONCAROUSELHORIZONTAL: {
          if ("layout/view_person_carousel_horizontal_0".equals(tag)) {
            return new ViewPersonCarouselHorizontalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_person_carousel_horizontal is invalid. Received: " + tag);
        }
        // Last case, index 37. A new layout added after it needs its own index 38 and a matching
        // entry in all three tables, or it will never reach a case here.
        case  LAYOUT_VIEWPERSONCAROUSELVERTICAL: {
          if ("layout/view_person_carousel_vertical_0".equals(tag)) {
            return new ViewPersonCarouselVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_person_carousel_vertical is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the lookup gave 0, meaning the layout id is not in
    // INTERNAL_LAYOUT_ID_LOOKUP. A known layout never gets here, because each of its cases returns
    // or throws.
    return null;
  }

  /**
   * Multi-view form of the lookup. It checks only the first view's tag and, for every input that
   * does not throw, returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The guard handles both a null array and an empty one before views[0] is read, so neither
    // causes an array index or null dereference error.
    if(views == null || views.length == 0) {
      return null;
    }
    // Uses the same resource-id-to-index table as the single-view form, with 0 again meaning the
    // layout is unknown.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is inspected; the tags on any later views in the array are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        // As in the single-view form, a known layout whose first view lacks a tag throws before
        // the method returns.
        throw new RuntimeException("view must have a tag");
      }
    }
    // Null is returned both for unknown layouts and for known layouts whose first view has a tag,
    // since no branch of this method constructs a binding.
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: maps a tag such as "layout/me_list_item_0" to
   * R.layout.me_list_item. It returns 0 when the tag is null or not in the table.
   */
  @Override
  public int getLayoutId(String tag) {
    // The null check short-circuits before touching the map and returns the same 0 an unknown tag
    // would produce, so callers see one "no layout" value for both cases.
    if (tag == null) {
      return 0;
    }
    // The map stores boxed Integers, and get yields null for an unknown tag. The ternary below
    // tests for that null before unboxing, because unboxing a null would throw
    // NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a numeric binding-property id to its name, e.g. 49 gives "title" and 0 gives "_all".
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id without an entry, so only ids 0 through 54 yield a
    // name. Anything else, such as -1 or 55, returns null, and callers must expect it.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Each call builds a fresh list holding this mapper's single dependency. The capacity of 1
   * matches that one add.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The dependency is a new instance of the base-adapters mapper from the androidx.databinding
    // library, created on every call rather than cached here.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holds the property-id-to-name table in a separate nested class. Under normal class
   * initialization rules, the table is built on the first access to sKeys, which happens in
   * convertBrIdToString, not when the outer class loads.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 55 matches the keys 0 through 54 put below, with no gaps, so every id in that range
     * has a name.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(55);

    static {
      // Id 0 is "_all", and the remaining names follow in alphabetical order from id 1
      // ("assetUrl") to id 54 ("viewModel"). Inserting a name in the middle shifts every later id.
      sKeys.put(0, "_all");
      sKeys.put(1, "assetUrl");
      sKeys.put(2, "attendee");
      sKeys.put(3, "badgeCount");
      sKeys.put(4, "badged");
      sKeys.put(5, "card");
      sKeys.put(6, "charCount");
      sKeys.put(7, "charCountTextColor");
      sKeys.put(8, "clickHandler");
      sKeys.put(9, "compact");
      sKeys.put(10, "days");
      sKeys.put(11, "daysLabel");
      sKeys.put(12, "description");
      sKeys.put(13, "endDate");
      sKeys.put(14, "endTime");
      sKeys.put(15, "handlers");
      sKeys.put(16, "hint");
      sKeys.put(17, "hours");
      sKeys.put(18, "hoursLabel");
      sKeys.put(19, "icon");
      sKeys.put(20, "iconName");
      sKeys.put(21, "imageSource");
      sKeys.put(22, "imageUrl");
      sKeys.put(23, "imageVisibility");
      sKeys.put(24, "invitees");
      sKeys.put(25, "isLastListItem");
      sKeys.put(26, "isRemovable");
      sKeys.put(27, "itemViewModel");
      sKeys.put(28, "label");
      sKeys.put(29, "location");
      sKeys.put(30, "minutes");
      sKeys.put(31, "minutesLabel");
      sKeys.put(32, "newScheduleItem");
      sKeys.put(33, "oid");
      // Id 33 holds "oid" exactly as written, and convertBrIdToString returns that same string for
      // 33.
      sKeys.put(34, "onClickListener");
      sKeys.put(35, "photoBoxVisibility");
      sKeys.put(36, "seconds");
      sKeys.put(37, "secondsLabel");
      sKeys.put(38, "secureViewModel");
      sKeys.put(39, "startDate");
      sKeys.put(40, "startTime");
      sKeys.put(41, "subText");
      sKeys.put(42, "submitButtonBackgroundColor");
      sKeys.put(43, "submitButtonEnabled");
      sKeys.put(44, "submitButtonTextColor");
      // Id 45 is the property name "tag". It lives in the property-name table and is unrelated to
      // the view tags compared in getDataBinder.
      sKeys.put(45, "tag");
      sKeys.put(46, "text");
      sKeys.put(47, "thumbnail");
      sKeys.put(48, "timeZoneHeaderText");
      sKeys.put(49, "title");
      sKeys.put(50, "usableReminders");
      sKeys.put(51, "userAuthenticated");
      sKeys.put(52, "userIconUrl");
      sKeys.put(53, "value");
      sKeys.put(54, "viewModel");
    }
  }

  /**
   * Maps tag strings back to resource ids for getLayoutId. Like InnerBrLookup, it is initialized
   * on the first access to sKeys rather than with the outer class.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Capacity 37 matches the number of layouts. With HashMap's default load factor the map may
     * still resize once while being filled, which affects speed but not the results.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(37);

    static {
      // Each key must be character-for-character identical to the literal in the matching switch
      // case above. Otherwise getLayoutId and getDataBinder would disagree about which tag belongs
      // to which layout.
      sKeys.put("layout/appointment_detail_row_attendees_0", R.layout.appointment_detail_row_attendees);
      sKeys.put("layout/attendee_chip_layout_0", R.layout.attendee_chip_layout);
      sKeys.put("layout/attendee_picker_layout_0", R.layout.attendee_picker_layout);
      sKeys.put("layout/attendees_list_item_0", R.layout.attendees_list_item);
      sKeys.put("layout/dialog_edit_custom_schedule_event_0", R.layout.dialog_edit_custom_schedule_event);
      sKeys.put("layout/event_countdown_layout_0", R.layout.event_countdown_layout);
      sKeys.put("layout/event_countdown_unit_0", R.layout.event_countdown_unit);
      sKeys.put("layout/event_lockup_layout_0", R.layout.event_lockup_layout);
      sKeys.put("layout/guide_card_base_0", R.layout.guide_card_base);
      sKeys.put("layout/guide_card_contact_vertical_0", R.layout.guide_card_contact_vertical);
      sKeys.put("layout/guide_card_featured_sponsors_item_0", R.layout.guide_card_featured_sponsors_item);
      sKeys.put("layout/guide_card_person_base_0", R.layout.guide_card_person_base);
      sKeys.put("layout/guide_card_person_vertical_0", R.layout.guide_card_person_vertical);
      sKeys.put("layout/guide_card_schedule_action_0", R.layout.guide_card_schedule_action);
      sKeys.put("layout/guide_card_schedule_base_0", R.layout.guide_card_schedule_base);
      sKeys.put("layout/guide_card_simple_horizontal_list_item_0", R.layout.guide_card_simple_horizontal_list_item);
      sKeys.put("layout/guide_card_simple_text_action_content_0", R.layout.guide_card_simple_text_action_content);
      sKeys.put("layout/guide_card_simple_text_button_content_0", R.layout.guide_card_simple_text_button_content);
      sKeys.put("layout/guide_card_simple_text_content_0", R.layout.guide_card_simple_text_content);
      sKeys.put("layout/guide_card_simple_vertical_list_item_0", R.layout.guide_card_simple_vertical_list_item);
      sKeys.put("layout/invitations_list_item_0", R.layout.invitations_list_item);
      sKeys.put("layout/list_item_my_contact_pending_contact_0", R.layout.list_item_my_contact_pending_contact);
      sKeys.put("layout/login_prompt_0", R.layout.login_prompt);
      // Worked example: getLayoutId("layout/me_list_item_0") finds this entry and returns
      // R.layout.me_list_item. Passing that id to getDataBinder looks up index 24, whose case
      // expects this same tag.
      sKeys.put("layout/me_list_item_0", R.layout.me_list_item);
      sKeys.put("layout/more_list_item_0", R.layout.more_list_item);
      sKeys.put("layout/nax_guide_layout_0", R.layout.nax_guide_layout);
      sKeys.put("layout/pdf_viewer_layout_0", R.layout.pdf_viewer_layout);
      sKeys.put("layout/quick_link_item_0", R.layout.quick_link_item);
      sKeys.put("layout/quick_links_layout_0", R.layout.quick_links_layout);
      sKeys.put("layout/secure_login_prompt_0", R.layout.secure_login_prompt);
      sKeys.put("layout/social_post_activity_0", R.layout.social_post_activity);
      sKeys.put("layout/social_post_photo_fragment_0", R.layout.social_post_photo_fragment);
      sKeys.put("layout/view_appointment_detail_main_section_0", R.layout.view_appointment_detail_main_section);
      sKeys.put("layout/view_launch_button_0", R.layout.view_launch_button);
      sKeys.put("layout/view_me_header_0", R.layout.view_me_header);
      sKeys.put("layout/view_person_carousel_horizontal_0", R.layout.view_person_carousel_horizontal);
      // Final entry, giving 37 in total, one for each index in INTERNAL_LAYOUT_ID_LOOKUP. Each
      // resource id appears exactly once as a value, so the mapping from tag to layout and back is
      // one-to-one.
      sKeys.put("layout/view_person_carousel_vertical_0", R.layout.view_person_carousel_vertical);
    }
  }
}
